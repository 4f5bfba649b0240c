/*
 * Realm model for a follow entry. The public accessors never touch the fields directly but go
 * through the realmGet$/realmSet$ methods of the proxy interface. Here those methods read and
 * write plain fields, so a RealmObjectProxy instance can route them elsewhere. The constructor
 * injects the Realm context for such proxies before writing its defaults.
 */
package com.belvafen.circle.app.db;

import io.realm.FollowDetailsRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public class FollowDetails extends RealmObject implements FollowDetailsRealmProxyInterface {
    private String from;
    private String to;
    private String sub;
    private String desc;
    private String status_id;
    private String time;
    private String icon;
    private String mimetype;
    /**
     * The constructor gives a default only to blocked. sync stays null until set, so unboxing
     * getSync's result can throw.
     */
    private Boolean sync;
    private Boolean blocked;
    /**
     * This field is package-private and primitive, unlike the other fields, and starts false.
     */
    boolean selection;

    public FollowDetails() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // The defaults use realmSet$ rather than field assignment and come after the injection,
        // following the same accessor route as every other setter.
        realmSet$blocked(false);
        realmSet$selection(false);
    }


    /**
     * The name accessors read and write the from field; there is no separate name field.
     */
    public String getName() { return realmGet$from(); }

    public void setName(String name) { realmSet$from(name); }

    public String getTo() {
        return realmGet$to();
    }

    public void setTo(String to) {
        realmSet$to(to);
    }

    public String getSub() {
        return realmGet$sub();
    }

    public void setSub(String sub) {
        realmSet$sub(sub);
    }

    public String getIcon() {
        return realmGet$icon();
    }

    public void setIcon(String icon) {
        realmSet$icon(icon);
    }

    public String getTime() {
        return realmGet$time();
    }

    public void setTime(String time) {
        realmSet$time(time);
    }


    public String getDesc() {
        return realmGet$desc();
    }

    public void setDesc(String desc) {
        realmSet$desc(desc);
    }


    public String getStatus_id() {
        return realmGet$status_id();
    }

    public void setStatus_id(String status_id) {
        realmSet$status_id(status_id);
    }

    public boolean getSelection() {
        return realmGet$selection();
    }

    public void setSelection(boolean selection) {
        realmSet$selection(selection);
    }

    public String getMimetype() {
        return realmGet$mimetype();
    }

    public void setMimetype(String mime_type) {
        realmSet$mimetype(mime_type);
    }

    public Boolean getSync() {
        return realmGet$sync();
    }

    public void setSync(Boolean sync) {
        realmSet$sync(sync);
    }

    /**
     * Returns false on a new object because of the constructor default, unlike getSync.
     */
    public Boolean getBlocked() {
        return realmGet$blocked();
    }

    public void setBlocked(Boolean isBlocked) {
        realmSet$blocked(isBlocked);
    }

    /**
     * The realmGet$ and realmSet$ implementations below store the data for plain instances. Each
     * one returns or assigns its field with no conversion or checks.
     */
    @Override
    public Boolean realmGet$blocked() {
        return blocked;
    }

    @Override
    public String realmGet$desc() {
        return desc;
    }

    @Override
    public String realmGet$from() {
        return from;
    }

    @Override
    public String realmGet$icon() {
        return icon;
    }

    @Override
    public String realmGet$mimetype() {
        return mimetype;
    }

    /**
     * This is the only primitive getter, so selection can never be null, while the Boolean getters
     * can return null.
     */
    @Override
    public boolean realmGet$selection() {
        return selection;
    }

    @Override
    public String realmGet$status_id() {
        return status_id;
    }

    @Override
    public String realmGet$sub() {
        return sub;
    }

    @Override
    public Boolean realmGet$sync() {
        return sync;
    }

    @Override
    public String realmGet$time() {
        return time;
    }

    @Override
    public String realmGet$to() {
        return to;
    }

    /**
     * Accepts null, so a later setBlocked(null) makes getBlocked return null despite the
     * constructor default.
     */
    @Override
    public void realmSet$blocked(Boolean blocked) {
        this.blocked = blocked;
    }

    @Override
    public void realmSet$desc(String desc) {
        this.desc = desc;
    }

    @Override
    public void realmSet$from(String from) {
        this.from = from;
    }

    @Override
    public void realmSet$icon(String icon) {
        this.icon = icon;
    }

    @Override
    public void realmSet$mimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    @Override
    public void realmSet$selection(boolean selection) {
        this.selection = selection;
    }

    @Override
    public void realmSet$status_id(String status_id) {
        this.status_id = status_id;
    }

    @Override
    public void realmSet$sub(String sub) {
        this.sub = sub;
    }

    @Override
    public void realmSet$sync(Boolean sync) {
        this.sync = sync;
    }

    @Override
    public void realmSet$time(String time) {
        this.time = time;
    }

    @Override
    public void realmSet$to(String to) {
        this.to = to;
    }

}
