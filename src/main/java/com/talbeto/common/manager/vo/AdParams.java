package com.talbeto.common.manager.vo;

/**
 * One ad unit of a position, as the system config gives it. style is JSON such as {"w":300,"h":200}.
 */
public class AdParams {
    private String code;
    private String style;
    private String sub_type;
    private Integer startIndex;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getSub_type() {
        return sub_type;
    }

    public void setSub_type(String sub_type) {
        this.sub_type = sub_type;
    }

    public Integer getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(Integer startIndex) {
        this.startIndex = startIndex;
    }
}
