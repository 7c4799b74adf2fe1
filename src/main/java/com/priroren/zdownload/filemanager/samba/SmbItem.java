/*
 * Holds one saved SMB server: id, title, address, domain and credentials. An item can be built new
 * with a random UUID id, rebuilt from JSON through loadJson, or copied field by field. toJson
 * writes the same keys that loadJson reads. The getters return "" in place of null, and equals
 * compares ids.
 */
package com.priroren.zdownload.filemanager.samba;

import com.galnoto.util.CommonUtils;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONObject;

public class SmbItem implements Serializable {
    private static final long serialVersionUID = 3374381828722046739L;

    public String id;
    public String title;
    public String address;
    public String domain;
    public String username;
    public String password;

    public SmbItem(String title, String address, String domain, String username, String password) {
        this.id = UUID.randomUUID().toString();
        this.title = title;
        this.address = address;
        this.domain = domain;
        this.username = username;
        this.password = password;
    }

    /**
     * Every field comes from the JSON, including the id, so a stored entry keeps its identity
     * across loads.
     */
    public SmbItem(JSONObject jo) {
        this.loadJson(jo);
    }

    /**
     * Both the dialog and its connect task use this copy, so editing the copy leaves the caller's
     * item untouched while keeping its id.
     */
    public SmbItem(SmbItem i) {
        this.copyFrom(i);
    }

    public void copyFrom(SmbItem i) {
        this.id = i.id;
        this.title = i.title;
        this.address = i.address;
        this.domain = i.domain;
        this.username = i.username;
        this.password = i.password;
    }

    public void loadJson(JSONObject jo) {
        this.id = CommonUtils.getJsonStringTrimmed(jo, "id");
        this.title = CommonUtils.getJsonStringTrimmed(jo, "title");
        this.address = CommonUtils.getJsonStringTrimmed(jo, "address");
        this.domain = CommonUtils.getJsonStringTrimmed(jo, "domain");
        this.username = CommonUtils.getJsonStringTrimmed(jo, "username");
        this.password = CommonUtils.getJsonStringTrimmed(jo, "password");
    }

    /**
     * Null fields are left out of the object. On any exception the method returns null instead of
     * a partial object.
     */
    public JSONObject toJson() {
        try {
            JSONObject jo = new JSONObject();
            if (this.id != null) jo.put("id", this.id);
            if (this.title != null) jo.put("title", this.title);
            if (this.address != null) jo.put("address", this.address);
            if (this.domain != null) jo.put("domain", this.domain);
            if (this.username != null) jo.put("username", this.username);
            if (this.password != null) jo.put("password", this.password);
            return jo;
        } catch (Exception e) {
        }
        return null;
    }

    public String getAddress() {
        return (this.address == null) ? "" : this.address;
    }

    public String getDomain() {
        return (this.domain == null) ? "" : this.domain;
    }

    public String getId() {
        return (this.id == null) ? "" : this.id;
    }

    public String getPassword() {
        return (this.password == null) ? "" : this.password;
    }
    public String getTitle() {
        return (this.title == null) ? "" : this.title;
    }
    public String getUsername() {
        return (this.username == null) ? "" : this.username;
    }

    /**
     * Two items are equal when their ids match. If the other item's id is null, the exception is
     * swallowed and the check falls back to identity.
     */
    @Override
    public boolean equals(Object object) {
        try {
            if (object instanceof SmbItem) {
                return ((SmbItem) object).id.equals(this.id);
            }
        } catch (Exception e) {
        }
        return super.equals(object);
    }

    @Override
    public String toString() {
        // With a title the text reads "Title (address)"; otherwise it is the address alone.
        if (this.title != null && !this.title.isEmpty())
            return this.title + " (" + this.address + ")";
        return this.address;
    }

}
