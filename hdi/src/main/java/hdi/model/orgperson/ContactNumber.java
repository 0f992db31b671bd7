/*
 * Pairs a contact type with its number. Lombok's @NonNull makes the all-args constructor throw
 * NullPointerException on a null, while the no-args constructor leaves both fields unset.
 */
package hdi.model.orgperson;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.Accessors;

@JsonAutoDetect(fieldVisibility = ANY)
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Accessors(fluent = true)
public class ContactNumber {
    @NonNull
    private ContactType type;
    @NonNull
    private String number;
}
