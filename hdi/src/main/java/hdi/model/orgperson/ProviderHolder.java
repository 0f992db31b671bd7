package hdi.model.orgperson;

/**
 * An entity that holds providers, such as a claim or a service line.
 */
public interface ProviderHolder {

    /**
     * The provider with the role, or null.
     */
    OrgOrPerson getProvider(EntityRole entityRole);
}
