package com.alralia.custom;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.psapp_ReebokClub.R;

import app.adapters.ActivityAdapter;
import app.booking.ClassSession;
import app.booking.ServiceList;
import app.core.AppSession;

import java.util.List;

/**
 * One page per timetable day. Each page lists that day's classes through ActivityAdapter, or shows
 * a "no classes" text when the day has none.
 */
public class ClassDayPagerAdapter extends PagerAdapter {

    private final Activity activity;
    private final List<ServiceList> days;

    /**
     * ActivityAdapter takes its inflater from the Activity, so the pages need an Activity.
     */
    public ClassDayPagerAdapter(Activity activity, List<ServiceList> days) {
        this.activity = activity;
        this.days = days;
    }

    @Override
    public int getCount() {
        return days == null ? 0 : days.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = activity.getLayoutInflater().inflate(R.layout.page_clases_dia, container, false);
        ListView list = (ListView) page.findViewById(R.id.listaClasesDia);
        TextView empty = (TextView) page.findViewById(R.id.sinClasesDia);

        List<ClassSession> classes = days.get(position).classes;
        if (classes == null || classes.isEmpty()) {
            list.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            if (AppSession.ApiConfig != null)
                empty.setTextColor(AppSession.ApiConfig.getTextColor());
        } else {
            empty.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            ActivityAdapter adapter = new ActivityAdapter(activity, classes);
            // The member's timetable takes the taps on its classes
            if (activity instanceof ActivityAdapter.ItemClickListener)
                adapter.setListener((ActivityAdapter.ItemClickListener) activity);
            list.setAdapter(adapter);
        }

        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
