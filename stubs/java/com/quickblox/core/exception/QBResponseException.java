// Stand-in for the QuickBlox SDK (not served by any registry): an error answer of the in-process server.
package com.quickblox.core.exception;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QBResponseException extends Exception {

    private final ArrayList<String> errors;

    public QBResponseException(String... errors) {
        super(errors.length > 0 ? errors[0] : null);
        this.errors = new ArrayList<>(Arrays.asList(errors));
    }

    public List<String> getErrors() {
        return errors;
    }
}
