/*
 * Shows a member's pending and completed payments in two swipeable tabs and starts payment of the
 * pending ones the user picks. Each resume, and the refresh menu item, calls load, which builds a
 * keyed request URL and runs PagosLoadTask; its response is parsed into two list adapters that a
 * new PagosPagerAdapter hands to one PagosFragment per tab. The static pay panel, select-all
 * checkbox and context are shared between the activity and the static fragment class, so onCreate
 * must have run before any page or panel call. Tapping the panel sums the selected rows and opens
 * TPVActivity, either directly for card or after a PayPal-or-card dialog.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.psapp_ReebokClub.R;
import com.alralia.basura.SlidingTabLayoutPersonalizado;
import com.alralia.gestores.SecretKeyGenerator;

import app.adapters.PaidPaymentsAdapter;
import app.adapters.PendingPaymentsAdapter;
import app.menu.ToolbarActivity;
import app.core.AppSession;
import app.core.AppUtils;
import app.data.model.Pago;
import app.data.model.PagoRealizado;
import app.net.HttpUtils;
import app.data.parser.PersonJsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PagosActivity extends ToolbarActivity
{

    /**
     * Refilled from the pending adapter on each tap of the pay panel, then summed and joined into
     * the id string.
     */
    List<Pago> pagosSeleccionados;
    boolean datosCargados;
    ProgressBar pb;
    private ViewPager pager;
    private SlidingTabLayoutPersonalizado tabs;
    /**
     * Replaced by a new instance on every successful load; the pay panel's listener reads this
     * field at tap time, so it uses the pending list of the latest load.
     */
    public PagosPagerAdapter adapter;

    /**
     * Static so the static PagosFragment and the static panel methods can reach them; they hold
     * the views and activity of the latest onCreate and page creation.
     */
    public static CheckBox cb;
    public static FrameLayout pagar;
    public static Context context;

    /**
     * Called by the row and select-all listeners to match the panel to the latest selection
     * change.
     */
    public static void setPanelVisible(boolean visible)
    {
        if (visible)
            showPanel();
        else
            hidePanel();
    }

    public static void showPanel()
    {
        // Animates only on a real change, so repeated calls while the panel is already shown do
        // not replay the slide-in.
        if (pagar.getVisibility() == android.view.View.GONE || pagar.getVisibility() == android.view.View.INVISIBLE)
        {
            pagar.startAnimation(AnimationUtils.loadAnimation(context, R.anim.translate_up_on));
            pagar.setVisibility(android.view.View.VISIBLE);
        }
    }

    public static void hidePanel()
    {
        // Only a VISIBLE panel is hidden; one already GONE or INVISIBLE is left untouched and not
        // animated.
        if (pagar.getVisibility() == android.view.View.VISIBLE)
        {
            pagar.startAnimation(AnimationUtils.loadAnimation(context, R.anim.translate_up_off));
            pagar.setVisibility(android.view.View.GONE);
        }
    }
    public void load()
    {
        // Hiding the pager and panel first means old pages and a pay button for an old selection
        // cannot be used while the request runs; the pager reappears only when a response parses.
        pager.setVisibility(View.INVISIBLE);
        PagosActivity.hidePanel();
        // The key is generated from AppSession.idInstalacion, the same value sent as the
        // idInstalacion parameter.
        SecretKeyGenerator sk = new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, this);
        String url = "https://" + AppSession.ApiConfig.getApiUrl() + getString(R.string.ruta_generica) + "Pagos/GetPagosXIDPersona?idPersona=" + AppSession.Sesion.getIdPersona() + "&idInstalacion=" + AppSession.idInstalacion + "&secretKey=" + sk.generate(AppSession.idInstalacion);
        // Constructing the task here, on the main thread, shows the progress bar before the
        // request starts.
        new PagosLoadTask().execute(url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one both dialog buttons use; only a RESULT_OK return reloads here,
        // while the direct card path in showPaymentOptions uses startActivity and never reaches
        // this method.
        if (requestCode == 0)
        {
            if (resultCode == RESULT_OK)
            {
                load();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pagos);
        resetTitle();
        setTitle(AppSession.ApiConfig.getCenterName());
        // Must be set before the panel is shown or hidden, because the static animations are
        // loaded through it.
        context = this;
        pagar = findViewById(R.id.pagar);
        pager = findViewById(R.id.pager);
        tabs = findViewById(R.id.tabs);
        pb = findViewById(R.id.pb1);
        findViewById(R.id.relpa).setBackground(AppUtils.getBackground(13, getResources(), getApplicationContext()));
        findViewById(R.id.relpa2).setBackground(AppUtils.getBackground(14, getResources(), getApplicationContext()));
        tabs.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        findViewById(R.id.textView).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        ((TextView) findViewById(R.id.textView)).setTextColor(AppSession.ApiConfig.getTextColor());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pagos, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Refresh rebuilds both tabs from a new request with new adapters, so any current
        // selection is dropped.
        if (id == R.id.refrescar)
        {
            load();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume()
    {
        super.onResume();
        AppSession.onActivityResumed(this);
        // Loading here rather than in onCreate refetches on every return to the screen, including
        // after TPVActivity finishes.
        load();
    }

    /**
     * Holds the two list adapters of one load; creating a new instance per load gives the pager
     * fresh pages bound to the fresh lists.
     */
    class PagosPagerAdapter extends FragmentStatePagerAdapter
    {

        /**
         * Index order must match the position switch in PagosFragment: 0 is pending, 1 is paid.
         */
        String[] titles = new String[]{getString(R.string.pagosPendientes), getString(R.string.PagosRealizados)};
        PendingPaymentsAdapter pendientes;
        PaidPaymentsAdapter realizados;

        public PagosPagerAdapter(FragmentManager fm, PendingPaymentsAdapter pendientesAdapter, PaidPaymentsAdapter realizadosAdapter)
        {
            super(fm);
            pendientes = pendientesAdapter;
            realizados = realizadosAdapter;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles[position];
        }

        @Override
        public Fragment getItem(int position)
        {
            // The adapters are set on fields rather than arguments, so a fragment recreated by the
            // system lacks them and is dropped (see restoreState).
            PagosFragment f = PagosFragment.newInstance(position);
            f.pendientesAdapter = pendientes;
            f.realizadosAdapter = realizados;
            return f;
        }

        @Override
        public int getCount()
        {
            // Fixed at two, which keeps position within the two cases handled by
            // PagosFragment.onCreateView.
            return 2;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader)
        {
            // The pages the system kept from before the activity was recreated lack their lists;
            // each load makes new ones.
        }
    }

    public static class PagosFragment extends Fragment
    {
        /**
         * Set only by newInstance and not kept in the arguments bundle, so a system-recreated
         * fragment has the default 0; such fragments are removed before it is read.
         */
        int position;
        PendingPaymentsAdapter pendientesAdapter;
        PaidPaymentsAdapter realizadosAdapter;
        TextView noPagosText;

        public static PagosFragment newInstance(int position)
        {
            PagosFragment f = new PagosFragment();
            f.position = position;
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View v = null;
            RecyclerView rv = null;
            // A page the system recreates has no lists: it is dropped, and the next load makes new ones.
            if (pendientesAdapter == null)
            {
                getFragmentManager().beginTransaction().remove(this).commit();
                return null;
            }
            switch (position)
            {
                case 0: //Pagos pendientes
                    v = inflater.inflate(R.layout.fragment_pagos_pendientes, container, false);
                    rv = v.findViewById(R.id.recycler_view);
                    rv.setLayoutManager(new LinearLayoutManager(getActivity()));
                    rv.setAdapter(pendientesAdapter);
                    noPagosText = v.findViewById(R.id.nopagos);
                    v.findViewById(R.id.checkpagos).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                    v.findViewById(R.id.imageView1).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                    v.findViewById(R.id.dia).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                    v.findViewById(R.id.imageView2).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                    ((TextView) v.findViewById(R.id.imageView1)).setTextColor(AppSession.ApiConfig.getTextColor());
                    ((TextView) v.findViewById(R.id.dia)).setTextColor(AppSession.ApiConfig.getTextColor());
                    ((TextView) v.findViewById(R.id.imageView2)).setTextColor(AppSession.ApiConfig.getTextColor());
                    // Publishes this page's select-all box through the static field.
                    cb = v.findViewById(R.id.cb);
                    // With no pending rows the select-all box is disabled, so it cannot show the
                    // pay panel for an empty selection.
                    if (pendientesAdapter.getItemCount() == 0)
                    {
                        noPagosText.setTextColor(AppSession.ApiConfig.getTextColor());
                        noPagosText.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                        noPagosText.setVisibility(View.VISIBLE);
                        cb.setEnabled(false);
                    }
                    else
                    {
                        noPagosText.setVisibility(View.INVISIBLE);
                        cb.setEnabled(true);
                    }

                    // The panel follows the selected flag of the latest row change the adapter
                    // reports, not a count of selected rows.
                    pendientesAdapter.setSelectionListener(new PendingPaymentsAdapter.SelectionListener()
                    {
                        @Override
                        public void onSelectionChanged(boolean selected, Pago pago)
                        {
                            setPanelVisible(selected);
                        }
                    });
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean selected)
                        {
                            // Sets the default check state for every row and rebinds all rows so
                            // their boxes redraw before the panel follows the box.
                            pendientesAdapter.setCheckedByDefault(selected);
                            pendientesAdapter.notifyDataSetChanged();
                            setPanelVisible(selected);
                        }
                    });
                    break;
                case 1: //Pagos Realizados
                    v = inflater.inflate(R.layout.fragment_pagos_realizados, container, false);
                    rv = v.findViewById(R.id.recycler_view);
                    rv.setLayoutManager(new LinearLayoutManager(getActivity()));
                    rv.setAdapter(realizadosAdapter);
                    noPagosText = v.findViewById(R.id.nopagos);
                    v.findViewById(R.id.Ver).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                    v.findViewById(R.id.imageView1).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                    v.findViewById(R.id.dia).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                    v.findViewById(R.id.imageView2).setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                    ((TextView) v.findViewById(R.id.Ver)).setTextColor(AppSession.ApiConfig.getTextColor());
                    ((TextView) v.findViewById(R.id.imageView1)).setTextColor(AppSession.ApiConfig.getTextColor());
                    ((TextView) v.findViewById(R.id.dia)).setTextColor(AppSession.ApiConfig.getTextColor());
                    ((TextView) v.findViewById(R.id.imageView2)).setTextColor(AppSession.ApiConfig.getTextColor());
                    // The paid tab has no select-all box, so only the empty-state text depends on
                    // the row count.
                    if (realizadosAdapter.getItemCount() == 0)
                    {
                        noPagosText.setTextColor(AppSession.ApiConfig.getTextColor());
                        noPagosText.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
                        noPagosText.setVisibility(View.VISIBLE);
                    }
                    else
                        noPagosText.setVisibility(View.INVISIBLE);
                    break;
            }
            // rv is non-null here because getCount limits position to 0 or 1, the two cases that
            // assign it.
            rv.setHasFixedSize(true);
            return v;
        }
    }

    class PagosLoadTask extends AsyncTask<String, String, String>
    {
        public PagosLoadTask()
        {
            // Runs on the thread that constructs the task, which is the main thread when called
            // from load.
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args)
        {
            // Only the first argument is used: the URL built by load.
            String url = args[0];
            // Runs on a background thread; a null return is treated in onPostExecute as no
            // connection to the centre.
            return HttpUtils.get(url);
        }

        @Override
        protected void onPostExecute(String result)
        {
            pb.setVisibility(View.INVISIBLE);
            // Three outcomes: null means no response, the literal text null is a server problem,
            // and anything else is parsed; each failure shows a toast and leaves the pager hidden.
            if (result != null)
            {
                if (!result.equalsIgnoreCase("null"))
                {
                    try
                    {
                        List<Pago> listPagos;
                        List<PagoRealizado> listadoPR;
                        // A body of 0, with or without JSON quotes, yields empty lists for both
                        // tabs; the JSON keys are not read, so TPVActivity.payPalIdentifier keeps
                        // whatever an earlier load set.
                        if (result.replace("\"", "").equalsIgnoreCase("0"))
                        {
                            listPagos = new ArrayList<>();
                            listadoPR = new ArrayList();
                        }
                        else
                        {
                            PersonJsonParser pjs = new PersonJsonParser();
                            // Malformed JSON or a missing key throws into the catch below, so no
                            // adapters or pager pages are built for that response.
                            JSONObject json = new JSONObject(result);
                            listPagos = pjs.parsePagosPendientes(json.getJSONArray("PagosPendientes")); //listado de pagos para el fragment de pendientes
                            listadoPR = pjs.parsePagosRealizados(json.getJSONArray("PagosRealizados")); //listado de pagos realizados
                            // Stored statically on TPVActivity; showPaymentOptions reads it to
                            // decide whether PayPal is offered.
                            TPVActivity.payPalIdentifier = json.getString("IdentificadorPayPal");
                        }

                        PendingPaymentsAdapter pendientesAdapter = new PendingPaymentsAdapter(PagosActivity.this, listPagos);
                        PaidPaymentsAdapter realizadosAdapter = new PaidPaymentsAdapter(PagosActivity.this, listadoPR);
                        adapter = new PagosPagerAdapter(getSupportFragmentManager(), pendientesAdapter, realizadosAdapter);
                        pager.setVisibility(View.VISIBLE);
                        pager.setAdapter(adapter);
                        tabs.setViewPager(pager);
                        tabs.setCustomTabColorizer(new SlidingTabLayoutPersonalizado.TabColorizer()
                        {
                            @Override
                            public int getIndicatorColor(int position)
                            {
                                return AppSession.ApiConfig.getLinkColor();
                            }

                            @Override
                            public int getDividerColor(int position)
                            {
                                return AppSession.ApiConfig.getLinkColor();
                            }
                        });
                        // Registered again on every load; setOnClickListener replaces the earlier
                        // listener, so one tap starts one payment flow.
                        pagar.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // The adapter's selection, select-all included, less the rows the
                                // user unticked since.
                                pagosSeleccionados = adapter.pendientes.getSelectedItems();
                                float total = 0;
                                String idsNotasDeCargo = "";
                                for (Pago pago : pagosSeleccionados)
                                {
                                    idsNotasDeCargo += (pago.getId() + "|");
                                    // Amounts arrive as text such as 12,50€: the symbol is
                                    // stripped and the comma turned into a point, so parseFloat
                                    // gets 12.50 and adds 12.5.
                                    total += Float.parseFloat(pago.getImporte().replace("€", "").replace(",", "."));
                                }
                                // Ids 5 and 9 build 5|9|, which is trimmed to 5|9; with nothing
                                // selected the string stays empty and total stays 0.
                                if (idsNotasDeCargo.length() > 0)
                                    idsNotasDeCargo = idsNotasDeCargo.substring(0, idsNotasDeCargo.length() - 1);
                                showPaymentOptions(total, idsNotasDeCargo);
                            }
                        });
                        datosCargados = true;
                    }
                    catch (Exception e)
                    {
                        // Catches JSON errors and any exception from the parsers or the adapter
                        // and pager setup in this block.
                        Toast.makeText(PagosActivity.this, R.string.ProblemaCargaPagos, Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(PagosActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(PagosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With no usable PayPal identifier (null, empty or the text null) card payment starts at once;
     * otherwise a dialog shows the total and offers PayPal or card. TPVActivity receives the
     * pipe-separated ids and tipoDePago 0 for card or 1 for PayPal; total is used only in the
     * dialog text.
     */
    private void showPaymentOptions(float total, String idsNotasDeCargo)
    {
        if (TPVActivity.payPalIdentifier == null || TPVActivity.payPalIdentifier.isEmpty() || TPVActivity.payPalIdentifier.equalsIgnoreCase("null"))
        {
            Intent TPVIntent = new Intent(PagosActivity.this, TPVActivity.class);         //Pagar con tarjeta a través del TPV
            TPVIntent.putExtra("IdsNotasDeCargo", idsNotasDeCargo);
            TPVIntent.putExtra("tipoDePago", 0);
            startActivity(TPVIntent);
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(PagosActivity.this);
            builder.setTitle(getString(R.string.ElijeMetodoDePago));
            // The float is printed in Java's default form, so a total of 20 shows as 20.0€.
            builder.setMessage(getString(R.string.ImporteTotalAPagar) + ":  " + total + "€");
            builder.setPositiveButton("Paypal", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent payPalIntent = new Intent(PagosActivity.this, TPVActivity.class);         //Pagar con Paypal
                    payPalIntent.putExtra("IdsNotasDeCargo", idsNotasDeCargo);
                    payPalIntent.putExtra("tipoDePago", 1);
                    // Request code 0 makes onActivityResult reload the lists when the payment
                    // activity returns RESULT_OK.
                    startActivityForResult(payPalIntent, 0);
                }
            });
            builder.setNeutralButton(getString(R.string.Tarjeta), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent TPVIntent = new Intent(PagosActivity.this, TPVActivity.class);         //Pagar con tarjeta a través del TPV
                    TPVIntent.putExtra("IdsNotasDeCargo", idsNotasDeCargo);
                    TPVIntent.putExtra("tipoDePago", 0);
                    startActivityForResult(TPVIntent, 0);
                }
            });
            builder.show();
        }
    }
}
