/*
 * Builds the list-exposure log line: the shared OnlineLog fields, the list type, and an IDS field
 * carrying a JSON object with ID, DIGEST, LOCATION and NA.
 */
package cn.zenrevik.base.servicelevel.bean;

import org.json.JSONObject;

public class ListExposureLog extends OnlineLog {
    private int id;
    private String name;
    private int location;
    private String listType;

    @Override
    public String getLogTag() {
        return "TS_SHOW_LOG";
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public void setListType(String listType) {
        this.listType = listType;
    }

    @Override
    public String toLogString() {
        StringBuilder sb = new StringBuilder(logPrefix).append(super.toLogString());
        // Any exception from put is printed and swallowed, so the line is still produced with
        // whatever keys were added before it.
        JSONObject obj = new JSONObject();
        try {
            obj.put("ID", id);
            obj.put("DIGEST", 13);
            obj.put("LOCATION", location);
            // With org.json, putting a null value removes the key, so an unset name leaves NA out
            // of the JSON rather than writing null.
            obj.put("NA", name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sb.append("|LTYPE:").append(listType).append("|IDS:").append(obj.toString())
                .append(logSuffix);
        return sb.toString();
    }


    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
