package unnamed;

public interface EchoListener
{
    public void onAdded(AccountSettings account);
    public void onChanged(AccountSettings account);
    public void onRemoved(AccountSettings account);
}
