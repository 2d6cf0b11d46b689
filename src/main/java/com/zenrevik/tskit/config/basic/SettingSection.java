package com.zenrevik.tskit.config.basic;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 配置文件中的一个分组([name])，按读入顺序保存其中的配置项
 */
public class SettingSection {

    private final Map<String, SettingItem> items = Collections.synchronizedMap(new LinkedHashMap<String, SettingItem>());

    /**
     * The owning config keeps the section under its name, so neither is stored here.
     */
    public SettingSection(FileConfig config, String name) {
    }

    public SettingItem get(String name) {
        return items.get(name);
    }

    /**
     * Creates an empty item; an item already stored under the same name is replaced, so a later
     * line of the same key wins.
     */
    public SettingItem add(String name) {
        SettingItem item = new SettingItem(name);
        items.put(name, item);
        return item;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public Map<String, SettingItem> getItems() {
        return items;
    }

    /**
     * 一个配置项: name=value，可带注释
     */
    public static class SettingItem {
        private final String name;
        private String value;
        private String comment;

        SettingItem(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        /**
         * The form FileConfig.load reads back: each comment line as "#line", then "name=value"
         * ("name=" when there is no value).
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if (comment != null) {
                for (String line : comment.split("\r\n")) {
                    sb.append("#").append(line).append("\r\n");
                }
            }
            sb.append(name).append("=");
            if (value != null) {
                sb.append(value);
            }
            return sb.toString();
        }
    }
}
