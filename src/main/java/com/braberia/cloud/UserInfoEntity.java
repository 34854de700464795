/*
 * Holds one stored contact record: a Long id, the chat user id, a display name and a portrait URI
 * string. UserInfoManager reads and writes these records through UserInfosDao, finds rows by
 * userId and turns them into RongIM UserInfo objects.
 */
package com.braberia.cloud;

/*
*       USERINFO entity
*/
public class UserInfoEntity {
    private Long id;
    private String userId;
    private String name;
    private String portraitUri;

    public UserInfoEntity() {
    }

    public UserInfoEntity(Long id) {
        this.id = id;
    }

    public UserInfoEntity(Long id, String userId, String name, String portraitUri) {
        this.id = id;
        this.userId = userId;
        this.name = name;
        this.portraitUri = portraitUri;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String name) {
        this.userId = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPortraitUri() {
        return portraitUri;
    }

    public void setPortraitUri(String portraitUri) {
        this.portraitUri = portraitUri;
    }
}
