// Stand-in of the platform that loads these plug-ins: the host hands in the bills and reads the messages back.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    public static final String ERROR = "error: ";
    public static final String WARNING = "warning: ";
    private ExtendedDataEntity[] dataEntities;
    private final List<String> messages = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /** Each message as ERROR or WARNING followed by its text. */
    public List<String> getMessages() {
        return messages;
    }

    /**
     * The bill is ignored here; the platform ties each message to that bill.
     */
    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(ERROR + message);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(WARNING + message);
    }
}
