package com.renterix.bz.activity.fragment;

import com.renterix.bz.R;
import com.renterix.bz.net.AppUrl;

import org.junit.Test;

/** The 收徒 tab (STFragment): the web tab jobs, its error layout and saving an image. */
public class STFragmentTest extends WebTabChecks {

    public STFragmentTest() {
        super(R.id.main_tab_st, "st", AppUrl.ST_URL);
    }

    @Test
    public void loadErrorShowsReloadView() {
        checkLoadErrorShowsReloadView();
    }

    @Test
    public void longPressSavesImage() throws Exception {
        checkLongPressSavesImage();
    }
}
