// Stand-in for the QuickBlox SDK (not served by any registry): builds the request for a private dialog.
package com.quickblox.chat.utils;

import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;

import java.util.Collections;

public class DialogUtils {

    public static QBChatDialog buildPrivateDialog(int recipientId) {
        QBChatDialog dialog = new QBChatDialog();
        dialog.setType(QBDialogType.PRIVATE);
        dialog.setOccupantsIds(Collections.singletonList(recipientId));
        return dialog;
    }
}
