/*
 * Groups the app's fixed code tables as nested enums, and each constant pairs a key with a name.
 * Resolution, TaskStatus and DiamondLogTransType each fill a static HashMap once, when the enum
 * class initializes, so that a stored key or name can be turned back into its constant. Style and
 * TaskType have no reverse lookup. The setters change the shared constant itself, so the change is
 * seen by everyone who holds it.
 */
package com.talbeto.common.manager;

import java.util.HashMap;
import java.util.Map;

public class ComicEnumType {
    /**
     * Rendering styles keyed 0 to 4 in declaration order, where the name is a display label.
     */
    public enum Style {
        Meina(0, "2.5D"),
        Anything(1, "日漫2D"),
        Comic(2, "美漫"),
        Animation3D(3, "3D卡通"),
        Perfect(4, "介于2.5D 和 2D之间的风格");

        private int key;
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getKey() {
            return key;
        }

        public void setKey(int key) {
            this.key = key;
        }

        Style(int key, String name) {
            this.key = key;
            this.name = name;
        }
    }

    /**
     * Video heights, where the key is the pixel height and the name is the matching label.
     */
    public enum Resolution {
        P480(480, "480P"),
        P720(720, "720P");

        private int key;
        private String name;
        /**
         * Maps key to constant. The static block below runs after every constant is built, so
         * values() is complete when it fills this map.
         */
        private static Map<Integer, Resolution> map = new HashMap<>();

        static {
            for (Resolution item : Resolution.values()) {
                map.put(item.key, item);
            }
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getKey() {
            return key;
        }

        public void setKey(int key) {
            this.key = key;
        }

        Resolution(int key, String name) {
            this.key = key;
            this.name = name;
        }

        /**
         * Looks up by pixel height: 720 gives P720 and 480 gives P480. Any other value, or null,
         * gives null.
         */
        public static Resolution getResolution(Integer key) {
            return map.get(key);
        }
    }

    public enum TaskType {
        Video(0, "video"),
        Image(1, "image");

        private int key;
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getKey() {
            return key;
        }

        public void setKey(int key) {
            this.key = key;
        }

        TaskType(int key, String name) {
            this.key = key;
            this.name = name;
        }
    }

    /**
     * Task lifecycle states, keyed 0 to 9 in declaration order except Delete, which is -1.
     */
    public enum TaskStatus {
        Prepare(0, "prepare"),
        UploadFail(1, "uploadfail"),
        UploadOk(2, "uploadok"),
        Payed(3, "payed"),
        InnerUpload(4, "innerUpload"),
        Init(5, "init"),
        Queueing(6, "queueing"),
        Progressing(7, "progressing"),
        Fail(8, "fail"),
        Ready(9, "ready"),
        Delete(-1,  "delete");

        private int key;
        private String name;
        /**
         * Keyed by the name string, not by the numeric key.
         */
        private static Map<String, TaskStatus> nameMap = new HashMap<>();

        static {
            for (TaskStatus item : TaskStatus.values()) {
                nameMap.put(item.name, item);
            }
        }

        public int getKey() {
            return key;
        }

        public void setKey(int key) {
            this.key = key;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        TaskStatus(Integer key, String name) {
            this.key = key;
            this.name = name;
        }

        /**
         * Needs an exact, case-sensitive match on the name: "uploadok" gives UploadOk, while
         * "UploadOk", an unknown name or null gives null.
         */
        public static TaskStatus getStatusFromName(String name) {
            return nameMap.get(name);
        }
    }

    /**
     * Ledger transaction kinds keyed by a three-letter code, where the name is a display label.
     */
    public enum DiamondLogTransType {
        Member("MBM", "充值会员赠送"),
        Consume("CUM", "制作"),
        Share("SHE", "分享好友"),
        Video("VDO", "观看视频"),
        Recharge("RCG", "充值"),
        FailBack("FBK", "退还");

        private String name;
        private String key;
        private static Map<String, DiamondLogTransType> map = new HashMap<>();

        static {
            for(DiamondLogTransType item : DiamondLogTransType.values()) {
                map.put(item.key, item);
            }
        }

        /**
         * Arguments come key first, although the fields are declared name first.
         */
        DiamondLogTransType(String key, String name) {
            this.name = name;
            this.key = key;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        /**
         * Resolves a three-letter code: "RCG" gives Recharge, and an unknown code or null gives
         * null.
         */
        public static DiamondLogTransType getStatus(String key) {
            return map.get(key);
        }
    }
}
