// Stand-in for the QuickBlox SDK (not served by any registry): paging parameters of a list request.
package com.quickblox.core.request;

public class QBRequestGetBuilder {

    private int limit = 100;

    public QBRequestGetBuilder setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public int getLimit() {
        return limit;
    }
}
