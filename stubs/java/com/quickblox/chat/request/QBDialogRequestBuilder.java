// Stand-in for the QuickBlox SDK (not served by any registry): the occupants to add to or remove from a group dialog.
package com.quickblox.chat.request;

import com.quickblox.core.request.QBRequestUpdateBuilder;

import java.util.ArrayList;
import java.util.List;

public class QBDialogRequestBuilder extends QBRequestUpdateBuilder {

    private final List<Integer> added = new ArrayList<>();
    private final List<Integer> removed = new ArrayList<>();

    public QBDialogRequestBuilder addUsers(int... ids) {
        for (int id : ids) {
            added.add(id);
        }
        return this;
    }

    public QBDialogRequestBuilder removeUsers(int... ids) {
        for (int id : ids) {
            removed.add(id);
        }
        return this;
    }

    public List<Integer> getAddedUsers() {
        return added;
    }

    public List<Integer> getRemovedUsers() {
        return removed;
    }
}
