package hdi.model;

import hdi.model.claim.ClaimTransaction;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;

import java.util.Collection;

/**
 * Provider look-ups by entity role.
 */
public class ProvidersUtils {

    /**
     * The first provider with the role; a null collection gives null.
     */
    public static OrgOrPerson findProvider(EntityRole entityRole, Collection<OrgOrPerson> providers) {
        if (providers == null) {
            return null;
        }
        for (OrgOrPerson provider : providers) {
            if (provider != null && provider.entityRole() == entityRole) {
                return provider;
            }
        }
        return null;
    }

    /**
     * Searches the transaction's own providers (null-safe on the transaction); must never call
     * ClaimTransaction.billingProvider(), which calls back here.
     */
    public static OrgOrPerson findClaimProvider(EntityRole entityRole, ClaimTransaction claimTransaction) {
        if (claimTransaction == null) {
            return null;
        }
        return findProvider(entityRole, claimTransaction.providers());
    }

    /**
     * The line's provider with the role, else the claim-level one.
     */
    public static OrgOrPerson findLineOrClaimProvider(EntityRole entityRole, ServiceLine line,
                                                      ClaimTransaction claimTransaction) {
        OrgOrPerson provider = line == null ? null : line.getProvider(entityRole);
        if (provider == null) {
            provider = findClaimProvider(entityRole, claimTransaction);
        }
        return provider;
    }
}
