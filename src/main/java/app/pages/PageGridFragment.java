/*
 * Hosts PageGridAdapter in a vertical GridLayoutManager whose span count comes from the screen
 * layout type. The cell width comes from ColumnCalculator. Page data arrives through addPage and
 * clearPages. Like refresh, they do nothing until onCreateView has built the adapter, and changes
 * show once refresh notifies the grid. updateLayout sets the span count and the adapter's column
 * count to the same value, which the adapter's mirroring relies on.
 */
package app.pages;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import app.util2.ColumnCalculator;
import app.util2.DisplayUtils;
import jp.co.dalvozo.library.DimenIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ViewIds;

public class PageGridFragment
  extends Fragment
{
  private PageGridAdapter adapter = null;
  private GridLayoutManager layoutManager = null;
  private ColumnCalculator.PageListener listener;
  
  /**
   * The bundle is stored as the fragment's arguments; nothing here reads it back.
   */
  public static PageGridFragment newInstance(Bundle paramBundle)
  {
    PageGridFragment localPageGridFragment = new PageGridFragment();
    localPageGridFragment.setArguments(paramBundle);
    return localPageGridFragment;
  }
  
  public void addPage(Pair<String, ArrayList<String>> paramPair)
  {
    if (this.adapter != null) {
      this.adapter.addPage(paramPair);
    }
  }
  
  public void clearPages()
  {
    if (this.adapter != null) {
      this.adapter.clearPages();
    }
  }
  
  @Override
  public void onAttach(Context paramContext)
  {
    super.onAttach(paramContext);
    // onAttach runs before onCreateView, so the listener is set by the time the adapter is built;
    // it stays null when the host lacks PageListener.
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
    this.adapter = new PageGridAdapter(this.listener);
    // The screen layout type value serves as the column count, both here and in updateLayout
    // below.
    this.layoutManager = new GridLayoutManager(getActivity().getBaseContext(), i);
    this.layoutManager.setOrientation(1);
    this.layoutManager.setReverseLayout(false);
    // Called after both the adapter and the layout manager exist, so neither null check skips its
    // step.
    updateLayout(i, j);
    RecyclerView localRecyclerView = (RecyclerView)localView.findViewById(ViewIds.recyclerView);
    localRecyclerView.setHasFixedSize(true);
    localRecyclerView.setItemAnimator(new DefaultItemAnimator());
    localRecyclerView.setAdapter(this.adapter);
    localRecyclerView.setLayoutManager(this.layoutManager);
    return localView;
  }
  
  public void refresh()
  {
    if (this.adapter != null) {
      this.adapter.notifyDataSetChanged();
    }
  }
  
  /**
   * Sets the grid's span and the adapter's columns from the same argument, and gives the adapter
   * the new cell width with the thumbnail height from resources.
   */
  public void updateLayout(int paramInt1, int paramInt2)
  {
    if (this.layoutManager != null) {
      this.layoutManager.setSpanCount(paramInt1);
    }
    if (this.adapter != null)
    {
      int i = getResources().getDimensionPixelSize(DimenIds.thumbnailHeight);
      this.adapter.setLayout(paramInt1, paramInt2, i);
    }
  }
}
