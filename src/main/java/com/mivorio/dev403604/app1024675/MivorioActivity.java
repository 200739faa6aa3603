package com.mivorio.dev403604.app1024675;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets up the content view and lists the app's entries in the options
 * menu, each started through startEntry.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev403604.app1024675.NAVIGATION_PAGE";
    private static final int NAVIGATION_GROUP = 1000;

    static class AdGate
    {
        // No ad service is built into the app, so a screen naming no network shows no ads.
        boolean isEnabled(Context context, String network)
        {
            return network != null && !"none".equals(network);
        }
    }

    /**
     * Starts an entry of the app: an Activity subclass is started, any other class is created
     * and its runIntent(Context) called. A page is handed to an activity as its navigation page.
     */
    static boolean startEntry(Context context, String className, String page)
    {
        try
        {
            Class<?> entry = Class.forName(className);
            if (Activity.class.isAssignableFrom(entry))
            {
                Intent intent = new Intent(context, entry);
                if (page != null && page.length() > 0)
                {
                    intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
                }
                context.startActivity(intent);
            }
            else
            {
                entry.getMethod("runIntent", Context.class).invoke(entry.newInstance(), context);
            }
            return true;
        }
        catch (ReflectiveOperationException | ActivityNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** The readable label of an entry: the string named after its class and "_activity_title". */
    String getEntryLabel(String className)
    {
        String name = className.substring(className.lastIndexOf('.') + 1);
        int id = getResources().getIdentifier(name + "_activity_title", "string", getPackageName());
        return id != 0 ? getString(id) : name;
    }

    protected String getActivityName()
    {
        return getClass().getSimpleName();
    }

    protected String getActivityTitle()
    {
        return String.valueOf(getTitle());
    }

    protected boolean isAdsEnabled()
    {
        return false;
    }

    public void loadAds()
    {
    }

    protected abstract void setupContentView();

    protected void setupTitle(int titleId)
    {
        setTitle(titleId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupContentView();
        loadAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        String[] classes = getActivityClasses();
        for (int i = 0; i < classes.length; i++)
        {
            menu.add(NAVIGATION_GROUP, Menu.FIRST + i, Menu.NONE, getEntryLabel(classes[i]));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getGroupId() == NAVIGATION_GROUP)
        {
            return startEntry(this, getActivityClasses()[item.getItemId() - Menu.FIRST], null);
        }
        return super.onOptionsItemSelected(item);
    }
}
