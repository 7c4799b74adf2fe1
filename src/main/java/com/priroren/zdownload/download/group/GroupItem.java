/*
 * Serializable description of a download group: a stable uuid, a display name, a color and a
 * target folder that is either relative to the app download path or absolute. It can be rebuilt
 * from JSON and written back to it, and getDisplayPath resolves the folder actually shown for the
 * group.
 */
package com.priroren.zdownload.download.group;

import com.galnoto.util.CommonUtils;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.util.FileUtils2;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

import com.priroren.zdownload.R;
import org.json.JSONObject;

public class GroupItem implements Serializable {
    /**
     * Java serialization compares this id when reading stored objects, so changing it makes
     * previously saved groups unreadable.
     */
    private static final long serialVersionUID = 2378011022125497144L;

    public String uuid;
    public String name;
    public int color;
    public String r_path;
    public String path;
    public boolean use_relative;

    public GroupItem(String name, int color, String r_path, String path, boolean use_relative) {
        this.uuid = UUID.randomUUID().toString();
        this.name = name;
        this.color = color;
        this.r_path = r_path;
        this.path = path;
        this.use_relative = use_relative;
    }

    /**
     * A missing or empty uuid gets a fresh random one, so every loaded group can be looked up by
     * uuid.
     */
    public GroupItem(JSONObject object) {
        this.uuid = CommonUtils.getJsonStringTrimmed(object, "uuid");
        this.name = CommonUtils.getJsonStringTrimmed(object, "name");
        this.color = CommonUtils.getJsonInt(object, "color");
        this.r_path = CommonUtils.getJsonStringTrimmed(object, "r_path");
        this.path = CommonUtils.getJsonStringTrimmed(object, "path");
        this.use_relative = CommonUtils.getJsonBoolean(object, "use_relative");

        if (this.uuid == null || this.uuid.isEmpty()) {
            this.uuid = UUID.randomUUID().toString();
        }
    }

    public String getDisplayPath() {
        // The relative folder name is r_path, falling back to name; for example, an empty r_path
        // with name "Music" in relative mode resolves to "<download path>/Music".
        String p = (this.r_path != null && !this.r_path.isEmpty()) ? this.r_path : this.name;
        if (this.use_relative ) {
            return AppSettings.getInstance().getDownloadPath() + "/" + p;
        } else if (this.path != null && !this.path.isEmpty()) {
            File pathf = new File(this.path);
            if (FileUtils2.isWritableDir(pathf)) {
                return this.path;
            }
            return AppSettings.getInstance().getDownloadPath() + "/" + p;
        } else {
            return AppSettings.getInstance().getDownloadPath() + "/" + p;
        }
    }


    public JSONObject toJson() {
        JSONObject object;
        try {
            object = new JSONObject();
        } catch (Exception e) {
            return null;
        }

        // Each key is written in its own try, so a failed put drops only that key.
        try {
            object.put("uuid", this.uuid);
        } catch (Exception e) {
        }

        try {
            object.put("name", this.name);
        } catch (Exception e) {
        }

        try {
            object.put("color", this.color);
        } catch (Exception e) {
        }

        try {
            object.put("r_path", this.r_path);
        } catch (Exception e) {
        }

        try {
            object.put("path", this.path);
        } catch (Exception e) {
        }

        try {
            object.put("use_relative", this.use_relative);
        } catch (Exception e) {
        }

        return object;
    }

    @Override
    public String toString() {
        // Groups with no name display the default-group label.
        if (this.name == null || this.name.isEmpty()) {
            return AppUtils.getAppContext().getString(R.string.app_torrent_picker_group_default);
        }
        return this.name;
    }
}
