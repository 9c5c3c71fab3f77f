/*
 * Read-only view of one user node in the cache. Each getter reads a single named field, as an int,
 * float or String, through CachedDBObject's typed accessors.
 */
package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

public class User extends CachedDBObject {

    public User(TreeCache treeCache, Fqn fqn) {
        super(treeCache, fqn);
    }

    public int getUserId() {
        return getFieldAsInt("userId");
    }

    public String getUsername() {
        return getFieldAsString("username");
    }

    public String getPassword() {
        return getFieldAsString("password");
    }

    public String getTitle() {
        return getFieldAsString("title");
    }

    public String getFirstName() {
        return getFieldAsString("firstName");
    }

    public String getLastName() {
        return getFieldAsString("lastName");
    }

    public String getMobileNumber() {
        return getFieldAsString("mobileNumber");
    }

    public String getPhoneNumber() {
        return getFieldAsString("phoneNumber");
    }

    public String getFaxNumber() {
        return getFieldAsString("faxNumber");
    }

    public String getEmailAddress() {
        return getFieldAsString("emailAddress");
    }

    /**
     * Read as a float, so the rate carries float precision.
     */
    public float getBillingRate() {
        return getFieldAsFloat("billingRate");
    }

    public String getAddress() {
        return getFieldAsString("address");
    }

    /**
     * The stored value is returned as an int, not a boolean; the code gives no meaning to
     * particular values.
     */
    public int getLoginEnabled() {
        return getFieldAsInt("loginEnabled");
    }
}
