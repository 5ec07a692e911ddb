/*
 * Feeds the call-log ListView from RecordManager's index list and turns each number into a contact
 * name through ContactManager. reloadData rebuilds two parallel lists, recordList and nameList, so
 * position i in one matches position i in the other. getView and getName both rely on that
 * pairing, and RecordView passes list positions straight to getName.
 */
package com.calbevex.QQVoice.Record;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbevex.QQVoice.Common.Util;
import com.calbevex.QQVoice.Contact.Contact;
import com.calbevex.QQVoice.Contact.ContactManager;
import com.calbevex.QQVoice.R;

import java.util.ArrayList;

/**
 * 通话记录的数据适配器
 *
 */
public class RecordViewAdapter extends BaseAdapter
{
	private Context ctx;
	private ArrayList<RecordData> recordList;
	private ArrayList<String> nameList;
	private RecordManager recordManager;
	private ContactManager contactManager;

	public RecordViewAdapter(Context ctx)
	{
		this.ctx = ctx;
		this.recordList = new ArrayList<RecordData>();
		this.nameList = new ArrayList<String>();
		recordManager = RecordManager.getInstance(ctx);
		contactManager = ContactManager.getInstance();
	}

	public RecordViewAdapter(Context ctx, ArrayList<RecordData> list)
	{
		this.ctx = ctx;
		this.recordList = list;
	}

	/**
	 * 通话记录-数据重新加载
	 * 
	 * @param notify
	 *            是否在加载完成后通知列表刷新
	 */
	public synchronized void reloadData(boolean notify)
	{
		// Both lists are emptied together so their positions stay aligned.
		if (!recordList.isEmpty())
		{
			recordList.clear();
		}
		if (!nameList.isEmpty())
		{
			nameList.clear();
		}
		// Rows are grouped by name. A number with no contact uses itself as its name, and when
		// several numbers map to one contact, only the first in the newest-first index is kept.
		ArrayList<RecordData> indexRecords = recordManager.getIndexRecords();
		for (RecordData rd : indexRecords)
		{
			String number = rd.getNumber();
			Contact c = contactManager.contactWithNumber(number);
			String name = (c != null) ? c.getName() : number;
			if (!nameList.contains(name))
			{
				nameList.add(name);
				recordList.add(rd);
			}
		}
		if (notify)
		{
			// With notify=false the lists change but the ListView is not told until a later
			// notify.
			this.notifyDataSetChanged();
		}
	}

	public void setData(ArrayList<RecordData> list)
	{
		this.recordList = list;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return recordList.size();
	}

	@Override
	public Object getItem(int index)
	{
		return recordList.get(index);
	}

	@Override
	public long getItemId(int position)
	{
		// The row position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent)
	{
		RecordItemViewHolder viewHolder = null;
		// A recycled row already carries its holder in its tag, so the child views are looked up
		// only when a row is first inflated.
		if (convertView == null)
		{
			convertView = LayoutInflater.from(ctx).inflate(R.layout.record_item,
					null);
			viewHolder = new RecordItemViewHolder();
			viewHolder.nameTV = (TextView) convertView.findViewById(R.id.name);
			viewHolder.contentTV = (TextView) convertView
					.findViewById(R.id.content);
			viewHolder.dateTV = (TextView) convertView.findViewById(R.id.time);

			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (RecordItemViewHolder) convertView.getTag();
		}
		RecordData itemEntity = recordList.get(index);
		if (itemEntity != null)
		{
			// The row title is shown as number/name, taken from the two parallel lists at the same
			// index.
			viewHolder.nameTV.setText(itemEntity.getNumber() + "/"
					+ nameList.get(index));
			viewHolder.contentTV.setText(itemEntity.getContent());
			viewHolder.dateTV.setText(Util.formatTime(itemEntity.getTime()));
		}
		return convertView;
	}

	/**
	 * 获得通话记录项中对应的联系人名字
	 * 
	 * @param pos
	 *            通话记录项下标
	 * @return 联系人名字
	 */
	public String getName(int pos)
	{
		// Returns an empty string before the first reload instead of indexing an empty list.
		return nameList.isEmpty() ? "" : nameList.get(pos);
	}

	public class RecordItemViewHolder
	{
		TextView nameTV;
		TextView contentTV;
		TextView dateTV;
	}
}
