/*
 * Callbacks that receive the AccountSettings an account addition, change or removal concerns.
 */
package unnamed;

public interface ConnectionListener
{
    public void onAdded(AccountSettings account);
    public void onChanged(AccountSettings account);
    public void onRemoved(AccountSettings account);
}
