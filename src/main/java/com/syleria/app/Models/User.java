/*
 * Realm record of the signed-in account, holding a name, an e-mail and a customer id under an int
 * primary key.
 */
package com.syleria.app.Models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The signed-in user. It is always stored with id 0, so copyToRealmOrUpdate replaces it on each
 * login and logging out deletes it.
 */
public class User extends RealmObject {

    /**
     * As the primary key, it makes a second save with the same id update the existing row instead
     * of adding another one. There is no getter, so queries use the field name, as in
     * equalTo("id", 0).
     */
    @PrimaryKey
    private int id;

    private String name;

    private String email;

    private String customerId;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

}
