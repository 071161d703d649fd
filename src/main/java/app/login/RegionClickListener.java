/*
 * First stage of the chain-mode picker: a tapped region narrows AppSession.centers to that
 * region's centers, the fragment's list is refilled with their names under a new header, and a
 * CenterClickListener takes over clicks, carrying this listener's intent and sign-up flag.
 */
package app.login;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.psapp_ReebokClub.R;

import app.core.AppSession;
import app.model.detail.SortableItem;

import java.util.ArrayList;
import java.util.List;

class RegionClickListener implements AdapterView.OnItemClickListener {

            final String[] regions;
            final LoginFragment fragment;
            /**
             * Intent for the page opened once a center is chosen; CenterClickListener adds the
             * center id and flags, and ConfigTask adds the URL.
             */
            final Intent intent;
            /**
             * True for sign-up, false for password recovery; passed on as the "alta" extra, which
             * ConfigTask reads to pick the URL.
             */
            final boolean signUp;

            RegionClickListener(final LoginFragment fragment, final String[] regions, final Intent i, final boolean alta){
                this.fragment=fragment;
                this.regions=regions;
                this.intent=i;
                this.signUp=alta;
            }
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                List<SortableItem> centros=AppSession.centers;

                List<SortableItem> locales=new ArrayList<>();
                // Position 0 is the header row, so region rows start at 1.
                if(position==0){
                    return;
                }
                for(SortableItem c:centros){
                    // Substring match on the center code: region "NOR" matches codes "NOR1" and
                    // "XNOR2" alike.
                    if(c.getCode().contains(regions[position-1])){
                        locales.add(c);
                    }

                }
                // Names keep the order of AppSession.centers, so row n+1 shows locales[n] and
                // CenterClickListener can map back by name.
                String[] centerNames =  new String[locales.size()];
                int index=0;
                for(SortableItem s: locales){
                    centerNames[index]=s.getName();
                    index++;
                }

                ArrayAdapter dataAdapter =  new ArrayAdapter(fragment.getContext(), R.layout.simple_text_letra_navigation, centerNames) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);

                        TextView textView = (TextView) view;
                        textView.setTextColor(AppSession.ApiConfig.getNavigationTextColor());
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        }
                        return view;
                    }
                };
                // The old region header is removed through the reference the fragment keeps, and
                // the new one is stored there so the next picker run can remove it in turn.
                fragment.centersList.removeHeaderView(fragment.regionHeader);
                View header = fragment.getLayoutInflater().inflate(R.layout.header_centros_pasaporte, null);
                TextView headerTX = (TextView)header.findViewById(R.id.text_header);
                headerTX.setText("SELECCIONA EL CENTRO");
                headerTX.setTextColor(AppSession.ApiConfig.getBackgroundColor());
                headerTX.setBackgroundColor(AppSession.ApiConfig.getNavigationTextColor());
                fragment.centersList.addHeaderView(header);
                fragment.centersList.setVisibility(View.VISIBLE);

                fragment.centersList.setAdapter(dataAdapter);
                fragment.regionHeader=header;

		        synchronized (fragment.centersList) {
                    fragment.centersList.notify();
                }
                fragment.centersList.setOnItemClickListener(new CenterClickListener(RegionClickListener.this,centerNames));
            }
    }
