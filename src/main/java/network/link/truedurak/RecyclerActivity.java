/*
 * A base activity that keeps a List of items and shows it in a RecyclerView through a private
 * adapter. The subclass supplies the layout manager, the item layout and the view holder. An empty
 * list is shown as a single placeholder row, and position 0 may use its own layout. Subclasses
 * change getItems() in place and must notify getAdapter() themselves, while setItems notifies on
 * its own.
 */
package network.link.truedurak;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerActivity<T> extends ToolbarActivity {
	/**
	 * These differ from the adapter's default view type 0, which every other row uses.
	 */
	public static final int EMPTY_VIEW = 10, FIRST_VIEW = 11;
	
	protected abstract class RecyclerViewHolder extends RecyclerView.ViewHolder {
		private boolean mEmpty;

		protected RecyclerViewHolder(View itemView) {
			this(itemView, false);
		}
		
		private RecyclerViewHolder(View itemView, boolean empty) {
			super(itemView);
			mEmpty = empty;
		}
		
		public boolean isEmptyView() {
			return mEmpty;
		}
		
		protected abstract void bind(int position, T item);
	}
	
	private class ItemAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
		@Override
		public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if(viewType == EMPTY_VIEW) {
				// The placeholder holder is marked empty and binds nothing, since there is no item
				// behind it.
				return new RecyclerViewHolder(LayoutInflater.from(RecyclerActivity.this).inflate(R.layout.empty_hand, parent, false), true) {
					@Override
					protected void bind(int position, T item) {}
				};
			}
			// FIRST_VIEW uses the first-item layout only when it is positive; the default 0 falls
			// back to the normal item layout.
			return RecyclerActivity.this.createViewHolder(LayoutInflater.from(RecyclerActivity.this).inflate(viewType == FIRST_VIEW && getFirstItemLayoutId() > 0 ? getFirstItemLayoutId() : getItemLayoutId(), parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerViewHolder holder, int position) {
			// The placeholder must not be bound, because get(0) on an empty list would throw.
			if(!holder.isEmptyView())
				holder.bind(position, getItems().get(position));
		}

		@Override
		public int getItemCount() {
			// An empty list still reports one row for the placeholder; three items report 3.
			return getItems().isEmpty() ? 1 : getItems().size();
		}
		
		@Override
		public int getItemViewType(int position) {
			return getItems().isEmpty() ? EMPTY_VIEW :
				position == 0 ? FIRST_VIEW :
				super.getItemViewType(position);
		}
		
	}
	private RecyclerView rv;
	private RecyclerView.Adapter adapter;
	private List<T> items;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rv = (RecyclerView) findViewById(R.id.rv);
		rv.setLayoutManager(createLayoutManager());
		rv.setItemAnimator(new DefaultItemAnimator());
		rv.addOnItemTouchListener(new ItemClickListener(this));
		// The list and adapter are created only when this instance has none yet, and setItems runs
		// before the adapter exists, so no notify happens then.
		if(adapter == null) {
			setItems(new ArrayList<T>());
			adapter = new ItemAdapter();
		}
		rv.setAdapter(adapter);
	}
	
	protected final RecyclerView getRecyclerView() {
		return rv;
	}

	protected final RecyclerView.Adapter getAdapter() {
		return adapter;
	}
	
	protected final List<T> getItems() {
		return items;
	}

	protected void setItems(List<T> items) {
		this.items = items;
		// Before onCreate creates the adapter, the list is only stored.
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	protected abstract RecyclerView.LayoutManager createLayoutManager();
	protected abstract int getItemLayoutId();
	protected int getFirstItemLayoutId() {
		return 0;
	}
	protected abstract RecyclerViewHolder createViewHolder(View view);
	protected void onItemClick(View item, int position) {}
	protected void onItemLongClick(View item, int position) {}
}
