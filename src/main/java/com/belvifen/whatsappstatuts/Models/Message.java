/*
 * Holds one message read from a JSON object and maps its type to a pair of display colours. Apart
 * from setRead, fromJson is the only code that sets the fields, and it gives each absent string
 * field a default.
 */
package com.belvifen.whatsappstatuts.Models;

import org.json.JSONObject;

public class Message {

    private long    id;
    private String  type;
    private String  icon;
    private String  title;
    private String  content;
    private boolean read;
    private boolean broadcast;
    private String  date;

    /**
     * Each key is read with an opt accessor, so a missing key falls back to its default instead of
     * throwing. For example, {"id":5} gives type INDIVIDUAL, the default icon, and an empty title,
     * content and date.
     */
    public static Message fromJson(JSONObject json) {
        Message m = new Message();
        m.id        = json.optLong("id",          0);
        m.type      = json.optString("type",      "INDIVIDUAL");
        // optString turns an explicit null into "null", so a null takes the default too.
        m.icon      = json.isNull("icon")    ? "📩" : json.optString("icon",      "📩");
        m.title     = json.isNull("title")   ? ""   : json.optString("title",     "");
        m.content   = json.isNull("content") ? ""   : json.optString("content",   "");
        // A missing flag reads as false, so a message without "read" starts unread.
        m.read      = json.optBoolean("read",      false);
        m.broadcast = json.optBoolean("broadcast", false);
        m.date      = json.isNull("date")    ? ""   : json.optString("date",      "");
        return m;
    }

    // Getters
    public long    getId()        { return id; }
    public String  getType()      { return type; }
    public String  getIcon()      { return icon; }
    public String  getTitle()     { return title; }
    public String  getContent()   { return content; }
    public boolean isRead()       { return read; }
    public boolean isBroadcast()  { return broadcast; }
    public String  getDate()      { return date; }

    // Couleur accent selon le type
    public String getAccentColor() {
        // Each named type gets its own accent, and any other type, INDIVIDUAL included, shares the
        // value returned for null.
        if (type == null) return "#1565C0";
        switch (type) {
            case "COMPLAINT_RESPONSE": return "#F59E0B";
            case "BROADCAST":          return "#7C3AED";
            case "UPDATE":             return "#16A34A";
            default:                   return "#1565C0";
        }
    }

    // Couleur fond selon le type
    public String getBackgroundColor() {
        // Keeps the same case list as getAccentColor, so each type's background pairs with its
        // accent.
        if (type == null) return "#EFF6FF";
        switch (type) {
            case "COMPLAINT_RESPONSE": return "#FFFBEB";
            case "BROADCAST":          return "#F5F3FF";
            case "UPDATE":             return "#F0FDF4";
            default:                   return "#EFF6FF";
        }
    }

    /**
     * The only setter, so read is the one field that can change after fromJson.
     */
    public void setRead(boolean read) { this.read = read; }
}
