/*
 * Defines default data-access operations on IBean objects; each method returns 0 or null until a
 * subclass, such as RoomDao, overrides it.
 */
package com.dordenix.imili.util.db.dao;

import com.dordenix.imili.bean.IBean;

import java.util.List;

public abstract class IDao {

    public int insert(IBean bean) {
        return 0;
    }

    public int update(IBean bean) {
        return 0;
    }

    public int deleteById(String id) {
        return 0;
    }

    public int deteteBySql(String sql) {
        return 0;
    }

    /**
     * Callers get null here, not an empty list, unless a subclass overrides this method.
     */
    public List<IBean> selectBySql(String sql, String[] params) {
        return null;
    }

    public IBean selectById(String id) {
        return null;
    }
}
