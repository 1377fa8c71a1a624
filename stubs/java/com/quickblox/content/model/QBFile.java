// Stand-in for the QuickBlox SDK (not served by any registry): a stored file's id, uid and name.
package com.quickblox.content.model;

public class QBFile {

    private final Integer id;
    private final String uid;
    private final String name;

    public QBFile(Integer id, String uid, String name) {
        this.id = id;
        this.uid = uid;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }
}
