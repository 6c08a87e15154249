/*
 * Adapter that draws each route row from four parallel lists indexed by position. It shows the
 * file name, a "date - samples: n" line, and one of three status icons chosen from the sample
 * count and sent flag. Row views are recycled, with their child views cached in a ViewHolder
 * stored in the row's tag.
 */
package com.solrino.styles;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MyArrayAdapter extends ArrayAdapter<String> {
	private final Activity context;
	/**
	 * All four lists must have the same length; only names goes to the base class, so its size
	 * sets the row count.
	 */
	private final ArrayList names;
	private final ArrayList fecha;
	private final ArrayList enviado;
	private final ArrayList num_muestras;
	
	public MyArrayAdapter(Activity context, ArrayList names, ArrayList fecha, ArrayList enviado, ArrayList num_muestras) {
		super(context, R.layout.rowlayout, names);
		this.context = context;
		this.names = names;
		this.fecha = fecha;
		this.enviado = enviado;
		this.num_muestras = num_muestras;
	}

	static class ViewHolder {
		public TextView textView;
		public TextView textView1;
		public ImageView imageView;						
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its ViewHolder in its tag, so inflation and findViewById
		// run only for new rows.
		View rowView = convertView;
		// reuse views
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.rowlayout, null, true);
			// configure view holder

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.textView = (TextView) rowView.findViewById(R.id.label);
			viewHolder.textView1 = (TextView) rowView.findViewById(R.id.label2);
			viewHolder.imageView = (ImageView) rowView.findViewById(R.id.icon);
			
			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.textView.setText((String)names.get(position));
		holder.textView1.setText(fecha.get(position)+" - samples: "+num_muestras.get(position));
		
		String sent = (String)enviado.get(position);
		
		// The sample count is checked first, so a row with "0" samples gets the error icon
		// whatever its flag; otherwise an actualizado value starting with "0" means not sent, and
		// anything else, such as "1", means sent.
		if(num_muestras.get(position).equals("0")) {
			//...sin muestras
			holder.imageView.setImageResource(R.drawable.error_enviado);
			
		} else if( sent.startsWith("0")  ) {
			//...no enviado
			holder.imageView.setImageResource(R.drawable.no_enviado);
			
		} else {
			//...enviado
			holder.imageView.setImageResource(R.drawable.si_enviado);
		}
		
		return rowView;
	}
}
