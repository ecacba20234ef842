package com.elrilor.view.plugplay.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The creatives a bid answer holds, in order.
 */
public class AdForms {

    public static class AdForm {
        public CreativeModel model;

        public AdForm(CreativeModel model) {
            this.model = model;
        }
    }

    public List<AdForm> pod = new ArrayList<AdForm>();
}
