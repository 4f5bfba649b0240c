/*
 * Comment message that the superclass inserts and updates with the comment type. An update targets
 * either a given id or this message's own id.
 */
package com.belvafen.circle.app.db;

import android.database.Cursor;

import com.belvafen.circle.app.application.MainApplication;

public class Comment extends JSONMessage {

    public Comment(String from,
                   String to,
                   String sub,
                   String id,
                   String time,
                   String mimetype) {
        super(from, to, sub, id, time, mimetype);
    }

    public Comment(String json_string) {
        super(json_string);

    }

    public Comment() {
        super();
    }

    public long insertCommentintoDB() {
        return insertintoDB(Message.MESSAGE_TYPE_COMMENT);
    }

    public long updateCommentintoDB(String id) {
        return updateintoDB(id, String.valueOf(Message.MESSAGE_TYPE_COMMENT));
    }

    public long updateCommentintoDB() {
        return updateintoDB(getId(), String.valueOf(Message.MESSAGE_TYPE_COMMENT));
    }

    /**
     * The result is the row count of the unread cursor from the shared database and does not
     * depend on moveToFirst. The finally block closes the cursor even when reading throws.
     */
    public int getUnReadMsgCount() {
        Cursor mcur = MainApplication.database.getUnreadMsgCount();
        try {
            mcur.moveToFirst();
            return mcur.getCount();
        } finally {
            if (mcur != null)
                mcur.close();
        }
    }
}
