/*
 * Shows search hits in a single-column vertical RecyclerView through a ResultAdapter. Thumbnails
 * are sized from the computed screen width and a fixed thumbnail height. The host activity
 * receives results through PageListener when it implements it. clear, setItems and refresh use the
 * adapter without a null check, so they need onCreateView to have run first.
 */
package app.pages;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import app.model2.SearchHit;
import app.util2.ColumnCalculator;
import app.util2.DisplayUtils;
import jp.co.dalvozo.library.DimenIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ViewIds;

public class LinearPageFragment
  extends Fragment
{
  private ResultAdapter adapter = null;
  private ColumnCalculator.PageListener listener;
  
  public static LinearPageFragment newInstance()
  {
    return new LinearPageFragment();
  }
  
  public void clear()
  {
    this.adapter.clearItems();
  }
  
  @Override
  public void onAttach(Context paramContext)
  {
    super.onAttach(paramContext);
    // A host that doesn't implement PageListener leaves listener null, and the adapter is then
    // built with null.
    if ((paramContext instanceof ColumnCalculator.PageListener)) {
      this.listener = ((ColumnCalculator.PageListener)paramContext);
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    View localView = paramLayoutInflater.inflate(LayoutIds.panelRecyclerView, paramViewGroup, false);
    int i = DisplayUtils.getScreenLayoutType(getResources().getConfiguration());
    int j = ColumnCalculator.computeWidth(getActivity(), i);
    this.adapter = new ResultAdapter(getActivity().getBaseContext(), this.listener);
    // A GridLayoutManager with one span behaves as a plain list; orientation 1 is VERTICAL.
    LinearLayoutManager localLayoutManager = new GridLayoutManager(getActivity().getBaseContext(), 1);
    localLayoutManager.setOrientation(1);
    localLayoutManager.setReverseLayout(false);
    // Must come after the adapter is created, because updateLayout skips its work while the
    // adapter is null.
    updateLayout(j);
    RecyclerView localRecyclerView = (RecyclerView)localView.findViewById(ViewIds.recyclerView);
    localRecyclerView.setHasFixedSize(true);
    localRecyclerView.setItemAnimator(new DefaultItemAnimator());
    localRecyclerView.setAdapter(this.adapter);
    localRecyclerView.setLayoutManager(localLayoutManager);
    return localView;
  }
  
  public void refresh()
  {
    // Makes the RecyclerView rebind its rows from the adapter's current data.
    this.adapter.notifyDataSetChanged();
  }
  
  public void setItems(ArrayList<SearchHit> paramArrayList)
  {
    this.adapter.addItems(paramArrayList);
  }
  
  public void updateLayout(int paramInt)
  {
    if (this.adapter != null)
    {
      int i = getResources().getDimensionPixelSize(DimenIds.thumbnailHeight);
      this.adapter.setImageSize(paramInt, i);
    }
  }
}
