/*
 * Second stage of the chain-mode picker: maps a tapped center row to its entry in
 * AppSession.centers, fills the intent shared through RegionClickListener and starts the
 * fragment's ConfigTask.
 */
package app.login;

import android.view.View;
import android.widget.AdapterView;

import app.core.AppSession;
import app.model.detail.SortableItem;

    class CenterClickListener implements AdapterView.OnItemClickListener{
        final RegionClickListener regionListener;
        final String[] centerNames;

        CenterClickListener(RegionClickListener listener, final String[] centerNames){
            this.regionListener=listener;
            this.centerNames=centerNames;
        }

        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // Row 0 is the list header, so center rows start at 1; tapping row 2 picks
            // centerNames[1].
            if(position==0) {
                return;
            }
            regionListener.fragment.progressBar.setVisibility(View.VISIBLE);
            regionListener.fragment.logContainer.bringToFront();

            SortableItem selected = null;
            // Centers are matched by name with no break, so with duplicate names the last matching
            // center wins.
            for(SortableItem si: AppSession.centers){
                if(si.getName().equals(centerNames[position-1]))
                    selected=si;
            }
            regionListener.intent.putExtra("idinstalacion",selected.getId());
            regionListener.intent.putExtra("alta", regionListener.signUp);
            regionListener.intent.putExtra("quitarMenu", true);

            regionListener. fragment.new ConfigTask().execute(regionListener.intent);


        }

    }
