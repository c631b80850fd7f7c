/*
 * Model holding only an id; the boxed Long is null when no value was set.
 */
package cn.norvofen.at.models;

public class FileInfoEntity {
    private Long id;

    public Long getId() {
        return id;
    }
}
