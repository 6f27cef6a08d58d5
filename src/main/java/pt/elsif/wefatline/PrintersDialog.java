/*
 * Shows a dialog that lists paired Bluetooth devices whose major class is imaging or
 * uncategorized. The user picks one with a radio button, and the chosen address goes to a
 * listener. The constructor wires the two buttons and starts LoadPrinters, which fills the shared
 * devices list and then attaches a DeviceAdapter to the list view. curSel holds the selected
 * address: it starts as the address passed in, is matched case-insensitively to mark the
 * preselected row, and is replaced whenever a row's radio button is checked.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Set;

public class PrintersDialog extends EDialog {

    private Context mctx;
    private Activity mBaseActivity;
    private OnPrintersDialogResultListener mListener;
    
    private ListView lvwDevices;
    private EPicBotao butCancelar;
    private EPicBotao butSeleccionar;
    
    private ArrayList<BtDevices> devices;
    private DeviceAdapter devAdapter = null;
    /**
     * Address reported on Select; it starts as the constructor argument, so pressing Select
     * without touching a row returns that argument even when no listed device matches it.
     */
    private String curSel = "";
    
    public interface OnPrintersDialogResultListener {
   	 /**
   	  * Called once when the dialog closes through a button: selected is false with an empty
   	  * address for Cancel, and true with curSel for Select.
   	  */
   	 public void OnPrintersDialog(Boolean selected, String address);
    }
     
    public void setOnPrintersDialogResultListener(OnPrintersDialogResultListener listener)
    {
   	 mListener = listener;
    }


	public PrintersDialog(Context context, String curselected) {
        super(context);
        this.mctx = context;
        // The context must be an Activity or this cast throws ClassCastException; the activity is
        // passed to the Bluetooth enabled check in LoadPrinters.
        mBaseActivity = (Activity) this.mctx;

        setContentView(R.layout.printersdialog);
        
        lvwDevices = (ListView)findViewById(R.id.lvwDevices);
		butCancelar = (EPicBotao)findViewById(R.id.butCancelar);
		butSeleccionar = (EPicBotao)findViewById(R.id.butSeleccionar);

		butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
		        {
					mListener.OnPrintersDialog(false, "");
		        }
				dismiss();
			}
		});

		butSeleccionar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listed devices Select does nothing and the dialog stays open.
				if (devices.size() == 0) return;
				if (mListener != null)
		        {
					mListener.OnPrintersDialog(true, curSel);
		        }
				dismiss();
			}
		});
		
		// Set before the task starts because doInBackground compares each device address against
		// curSel to decide which row starts checked.
		curSel = curselected;
		LoadPrinters async = new LoadPrinters();
		async.execute();
    }

    private class BtDevices
    {
    	public String devName = "";
    	public String devAddr = "";
    	public int devClass = 0;
    	/**
    	 * Drives the row's radio button; the change listener clears every entry before setting the
    	 * one that changed.
    	 */
    	public Boolean devSelected = false;
    }
    
    private class LoadPrinters extends EAsyncTask<Void, Void, Boolean>
    {
	 	private BluetoothAdapter mBluetoothAdapter;
	 	private EProgressDialog mpg;
	 	
	 	protected void onPreExecute()
	 	{
	 		super.onPreExecute();
	 		
	 		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// If Bluetooth is off, a notice is shown through Funcoes but enumeration still goes
			// ahead.
			if (!Funcoes.CheckBluetoothEnabled(mBaseActivity))
			{
				Funcoes.TostaBluetooth(mctx, null);
			}
	
			mpg = EProgressDialog.e_CreateProgressDialog(mctx,false,"Aguarde por favor", "Enumerando dispositivos Bluetooth...");
					
			// The list is created here, before doInBackground adds to it.
			devices = new ArrayList<BtDevices>();
	 	} 
	 	
 		protected Boolean doInBackground(Void... params) 
 		{
 			Boolean success = false;
 			try
 			{
 				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
 				for (BluetoothDevice bt : pairedDevices)
 				{
 					BluetoothClass btcls = bt.getBluetoothClass();
 					BtDevices dev = new BtDevices();
 					dev.devAddr = bt.getAddress();
 					dev.devName = bt.getName();
 					dev.devClass = btcls.getDeviceClass();
 					dev.devSelected = false;
 					// Only imaging and uncategorized major classes are kept and every other device
 					// is skipped. The address check trims and lowercases both sides, so " aa:bb "
 					// matches "AA:BB".
 					switch ( btcls.getMajorDeviceClass() )
 					{
 						case BluetoothClass.Device.Major.IMAGING:
 						case BluetoothClass.Device.Major.UNCATEGORIZED:
 							if (dev.devAddr.trim().toLowerCase().equals(curSel.trim().toLowerCase())) 
 							{
 								dev.devSelected = true;
 							}
 							devices.add(dev);
 						break;
 					}
 				}
 			}
 			catch (Exception ex)
 			{
 				// Any exception ends enumeration; devices added before it stay in the list.
 				return true;
 			}
 			
 			return success;
 		}
 		
 		
 		protected void onPostExecute(Boolean success)
 		{
 			super.onPostExecute(success);
 			
 			if (mpg != null)
 			{
 				mpg.e_dismiss();
 			}

 			// The adapter is only attached after enumeration, so the list view stays empty until
 			// this point.
 			devAdapter = new DeviceAdapter();
 			lvwDevices.setAdapter(devAdapter);
 		}
    }
    
    private class DeviceAdapter extends BaseAdapter
    {

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
			// A recycled row is emptied and dropped, so every call inflates a fresh row from
			// printersdialogrow.
			if (v != null) 
			{ 
				((LinearLayout)v).removeAllViews();
				v = null;
			}
				
			if (v == null) {
	            LayoutInflater vi = (LayoutInflater)mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.printersdialogrow, null, false);
	            v.setId(position);
		    }
			
			BtDevices dev = devices.get(position);
			
			ERadioButton optDevice = (ERadioButton)v.findViewById(R.id.radDevice);
			optDevice.setText(dev.devName + "\n" + dev.devAddr);
			// setChecked runs before the listener is attached, so filling a row does not fire
			// onCheckedChanged.
			optDevice.setChecked(dev.devSelected);
			// The tag carries the position so the listener can find which entry of devices
			// changed.
			optDevice.setTag(position);
			
			optDevice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Clearing all entries and then setting only this one keeps a single
					// selection. Unchecking a row leaves curSel at its last address.
					// notifyDataSetChanged redraws the rows so the other radio buttons show as
					// cleared.
					int pos = Integer.valueOf(buttonView.getTag().toString());
					for (BtDevices b : devices)
					{
						b.devSelected = false;
					}
					devices.get(pos).devSelected = isChecked;
					if (isChecked)
					{
						curSel = devices.get(pos).devAddr;
					}
					notifyDataSetChanged();
				}
			});
  		    
			return v;
		}
    }
}
