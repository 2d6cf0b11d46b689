/*
 * One filter group for browsing music: a name, a type id and the list of FilterValuesBean options,
 * printed together by toString.
 */
package com.zenrevik.tskit.open.bean;

import java.util.List;

/**
 * 该类用于表示音乐的筛选信息，用于匹配接口的返回值
 */

public class ClassifyFilterBean extends ExtraBean{
    public String name;
    public int id;//类型id
    public List<FilterValuesBean> values;//分类筛选列表

    @Override
    public String toString() {
        return "ClassifyFilterBean{" +
                "name='" + name + '\'' +
                ", id=" + id +
                ", values=" + values +
                '}';
    }
}
