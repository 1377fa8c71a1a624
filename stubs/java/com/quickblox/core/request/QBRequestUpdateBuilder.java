// Stand-in for the QuickBlox SDK (not served by any registry): extra changes of an update request (none here).
package com.quickblox.core.request;

public class QBRequestUpdateBuilder {
}
