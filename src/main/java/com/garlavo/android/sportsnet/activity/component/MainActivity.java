/*
 * Runs the main screen, which has a sport-picker popup owned by TabHolder, a settings popup, and a
 * PageHolder that shows the page configured for the chosen sport. onCreate creates both holders
 * before initComponent wires up the views, listeners and dismiss handlers. It then registers the
 * account receiver, which onDestroy unregisters. Picking a sport saves it through SettingsUtil,
 * shows it on the sport label or stores it as the arrow's tag, and inflates its page; at start-up
 * the saved sport is read back to choose the first page. When the layout has no sport label, the
 * arrow shows themed logo images built from its tag.
 */
package com.garlavo.android.sportsnet.activity.component;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garlavo.android.sportsnet.R;
import com.garlavo.android.sportsnet.activity.SportsNetBaseActivity;
import com.garlavo.android.sportsnet.bean.CustomData;
import com.garlavo.android.sportsnet.bean.sport.Sport;
import com.garlavo.android.sportsnet.component.PageHolder;
import com.garlavo.android.sportsnet.component.SettingsPopupWindow;
import com.garlavo.android.sportsnet.component.TabHolder;
import com.garlavo.android.sportsnet.util.SettingsUtil;
import com.garlavo.framework.application.config.ConfigManager;
import com.garlavo.framework.application.config.Page;

/**
 * Main activity with the sport tab bar, the page container and the settings popup.
 */
public class MainActivity extends SportsNetBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener
{

    /**
     * Title-bar arrow whose checked state follows whether the sport popup is open; without a sport
     * label, its tag holds the selected sport value used to build logo URLs.
     */
    private RadioButton mArrowView;

    /**
     * Gets no listeners of its own; onCheckedChanged copies the arrow's checked state onto it.
     */
    private RadioButton mArrowSubView;

    /**
     * Anchor for the settings popup; that popup's dismiss listener unchecks it.
     */
    private RadioButton mSettingsView;

    /**
     * May be null when the layout has no such view, which switches several branches to arrow-logo
     * mode.
     */
    private TextView mSportLabelView;

    private PageHolder mPageHolder;

    private TabHolder mTabHolder;

    private SettingsPopupWindow mSettingsPopupWindow;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Both holders must exist before initComponent, which calls into them and registers this
        // activity as their listener.
        mPageHolder = new PageHolder(this);
        mTabHolder = new TabHolder(this);

        initComponent();

        // Runs after initComponent has inflated the first page; onDestroy makes the matching
        // unregister call.
        mPageHolder.registerAccountReceiver();
    }

    @Override
    protected void onDestroy()
    {
        if (mPageHolder != null)
        {
            mPageHolder.unregisterAccountReceiver();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // PageHolder gets the back press first; only a false return from back() lets the default
        // handling run.
        if (!mPageHolder.back())
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        // The arrow and the sport label both toggle the sport popup.
        case R.id.main_title_bar_arrow:
        case R.id.main_title_bar_sport:
            // When the label was clicked, the arrow is not toggled by the click, so it is checked
            // here; if the popup is then dismissed, its dismiss listener unchecks it again.
            if (mSportLabelView != null)
            {
                mArrowView.setChecked(true);
            }
            if (mTabHolder.getPopupWindow() != null)
            {
                if (mTabHolder.getPopupWindow().isShowing())
                {
                    mTabHolder.getPopupWindow().dismiss();
                }
                else
                {
                    mTabHolder.getPopupWindow().show();
                }
            }

            if (mSportLabelView == null && mTabHolder.getPopupWindow().isShowing())
            {
                // Without a sport label, the arrow shows the selected sport's logo while the popup
                // is open; its dismiss listener puts the plain logo back.
                String sportsId = "";
                // With no tag, sportsId stays empty; a tag of "ABC" becomes "abc".
                if (mArrowView != null && mArrowView.getTag() != null)
                {
                    String tag = mArrowView.getTag().toString();
                    if (tag != null)
                    {
                        sportsId = tag.toLowerCase();
                    }
                }

                // Looks up the selected-logo URL from config, passing the lowercased sport id as a
                // parameter pair, and loads that image into the arrow.
                fetchThemedImage(ConfigManager.getValue("tabSportsSelLogoUrl", null,
                    new String[][] { { "sprotId", sportsId } }), mArrowView);
            }
            break;
        case R.id.main_title_bar_settings:
            if (mSettingsPopupWindow != null)
            {
                if (mSettingsPopupWindow.isShowing())
                {
                    mSettingsPopupWindow.dismiss();
                }
                else
                {
                    // The popup is anchored on the settings button.
                    mSettingsPopupWindow.show(mSettingsView);
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // initComponent registers this listener only on the arrow; the sub arrow follows each of
        // its state changes.
        switch (buttonView.getId())
        {
        case R.id.main_title_bar_arrow:
            if (mArrowSubView != null)
            {
                mArrowSubView.setChecked(isChecked);
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
    {
        // position indexes TabHolder's sport list.
        Sport sport = mTabHolder.getSport(position);

        if (mSportLabelView != null)
        {
            mSportLabelView.setText(sport.getUpperCaseLabel());
        }
        else
        {
            // The raw value is stored; the logo code lowercases it whenever it reads the tag.
            mArrowView.setTag(sport.getValue());
        }
        // Persisted so initComponent restores this sport the next time the activity is created.
        SettingsUtil.setSelectedSport(this, sport.getValue(), sport.getLabel());

        Page page = ConfigManager.getPage(sport.getPage());
        mPageHolder.inflatePage(page);

        // The tag is set before this dismiss, so the dismiss listener reloads the unselected logo
        // for the newly chosen sport.
        if (mTabHolder.getPopupWindow().isShowing())
        {
            mTabHolder.getPopupWindow().dismiss();
        }
    }

    @Override
    public void onAccountStateChanged(Bundle bundle)
    {
        // The settings popup is created last in initComponent, so it can still be null here.
        if (mSettingsPopupWindow != null)
        {
            mSettingsPopupWindow.onAccountStateChanged();
        }
    }

    private void initComponent()
    {
        mArrowView = (RadioButton) findViewById(R.id.main_title_bar_arrow);
        mArrowView.setOnClickListener(this);
        mArrowView.setOnCheckedChangeListener(this);

        mArrowSubView = (RadioButton) findViewById(R.id.main_title_bar_arrow_sub);

        mSettingsView = (RadioButton) findViewById(R.id.main_title_bar_settings);
        mSettingsView.setOnClickListener(this);

        mSportLabelView = (TextView) findViewById(R.id.main_title_bar_sport);
        if (mSportLabelView != null)
        {
            // A label click goes through the same onClick case as the arrow.
            mSportLabelView.setOnClickListener(this);
        }

        // TabHolder is initialised before its popup is fetched below to attach the dismiss
        // listener.
        mTabHolder.initComponent();
        mTabHolder.setAnchorView(mArrowView);
        mTabHolder.setOnItemClickListener(this);
        mTabHolder.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                // Unchecking the arrow also unchecks the sub arrow through onCheckedChanged.
                mArrowView.setChecked(false);

                if (mSportLabelView == null)
                {
                    String sportsId = "";
                    if (mArrowView != null && mArrowView.getTag() != null)
                    {
                        String tag = mArrowView.getTag().toString();
                        if (tag != null)
                        {
                            sportsId = tag.toLowerCase();
                        }
                    }

                    fetchThemedImage(ConfigManager.getValue("tabSportsLogoUrl", null,
                            new String[][] { { "sprotId", sportsId } }), mArrowView);
                }
            }
        });

        mPageHolder.initComponent();

        // values[0] is the sport value and values[1] its label, the same order that
        // setSelectedSport is given them.
        String[] values = SettingsUtil.getSelectedSport(this);
        if (mSportLabelView != null)
        {
            mSportLabelView.setText(values[1].toUpperCase());
        }
        else
        {
            fetchThemedImage(ConfigManager.getValue("tabSportsLogoUrl", null,
                            new String[][] { { "sprotId", values[0].toLowerCase() } }), mArrowView);
            // Later clicks and dismisses build their logo URLs from this tag.
            mArrowView.setTag(values[0]);
        }

        // If the saved sport is not found in CustomData, no page is inflated.
        Sport sport = CustomData.getCurrentInstance().getSelectedSport(values[0]);
        if (sport != null)
        {
            Page page = ConfigManager.getPage(sport.getPage());
            mPageHolder.inflatePage(page);
        }

        mSettingsPopupWindow = new SettingsPopupWindow(this);
        mSettingsPopupWindow.initSettings();
        mSettingsPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                if (mSettingsView != null)
                {
                    mSettingsView.setChecked(false);
                }
            }
        });
    }
}
