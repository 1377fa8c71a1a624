// Stand-in for the QuickBlox SDK (not served by any registry): a message attachment pointing at a stored file.
package com.quickblox.chat.model;

public class QBAttachment {

    private final String type;
    private String id;

    public QBAttachment(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
