package com.talsadex.therapist.repository.common;

import java.util.List;

/**
 * Object storage used by the repositories. Objects map to tables by class, and the int identifier
 * of BaseModel is the row key.
 */
public interface DatabaseProtocol {

    boolean saveObject(Object obj);

    boolean updateObject(Object obj);

    boolean deleteObject(Object obj);

    boolean deleteAllObjectsFromClass(String tableName);

    Object getObjectById(int objId, Class objClass);

    List<Object> getObjectsFromClass(Class objClass);

    /**
     * The clauses are joined with AND into the WHERE clause.
     */
    List<Object> getObjectsFromClassWithClauses(Class objClass, List<String> clauses);

    List<Object> getObjectsFromClassWithClauses(Class objClass, List<String> clauses, String order);

    List<Object> rawGetQuery(Class objClass, String query);

    void rawExecuteQuery(String query);
}
