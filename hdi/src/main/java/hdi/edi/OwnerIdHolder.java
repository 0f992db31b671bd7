package hdi.edi;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.bson.types.ObjectId;

/**
 * Identifies what parsed data belongs to: the file and, within it, the transaction.
 */
@Getter
@Setter
@ToString
@Accessors(fluent = true, chain = true)
public class OwnerIdHolder {
    private ObjectId fileInfoId;
    private String fileUrl;
    private String transactionId;
    private LocalDateTime transactionCreationDateTime;
}
