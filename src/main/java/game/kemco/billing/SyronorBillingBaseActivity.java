/*
 * The billing screen builds its catalogue from two string arrays that are paired by index. It then
 * hands all purchase work to a billing observer that it creates in onCreate, and forwards onResume
 * and onActivityResult to that observer. showBillingList, the error and toast helpers and
 * onSuccess are the screen's outputs. onSuccess finishes the screen with RESULT_OK.
 */
package game.kemco.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The billing screen: the catalogue of kb_item_code, bought through a TeikokuBillingObserver.
 */
public class SyronorBillingBaseActivity extends Activity {

	/**
	 * Entries keep the array order. showBillingList reads each entry's isAvailable, price and
	 * point, so these must be set before it runs.
	 */
	public final List<SyronorSku> skuList = new ArrayList<SyronorSku>();
	public String pointUnitFront;
	public String pointUnit;

	private BillingObserverBase observer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Records the requested orientation before anything else, so that getOrientation returns
		// it to screens started later.
		SyronorBilling.setOrientation(getRequestedOrientation());
		setContentView(R.layout.list);

		String[] codes = getResources().getStringArray(R.array.kb_item_code);
		String[] names = getResources().getStringArray(R.array.kb_item_name);
		// Codes and names pair up by index; a names array shorter than codes throws
		// ArrayIndexOutOfBoundsException here.
		for (int i = 0; i < codes.length; i++) {
			skuList.add(new SyronorSku(codes[i], names[i]));
		}
		pointUnitFront = getString(R.string.kb_point_unit_front);
		pointUnit = getString(R.string.kb_point_unit);

		// onResume and onActivityResult call observer unconditionally, so both rely on it having
		// been set here.
		observer = new TeikokuBillingObserver(this);
		observer.initializeBilling();
	}

	@Override
	protected void onResume() {
		super.onResume();
		observer.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		observer.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Lists the available items with name, price and points; a tap buys one.
	 */
	public void showBillingList() {
		// available matches rows index for index, so a tapped position maps back to its item even
		// though unavailable items are skipped. For example, [a, b unavailable, c] gives rows [a,
		// c], and a tap at position 1 buys c.
		final List<SyronorSku> available = new ArrayList<SyronorSku>();
		List<String> rows = new ArrayList<String>();
		for (SyronorSku sku : skuList) {
			if (!sku.isAvailable) continue;
			available.add(sku);
			String row = sku.name + "  " + sku.price;
			if (sku.point > 0) {
				row += "  " + pointUnitFront + sku.point + pointUnit;
			}
			rows.add(row);
		}

		ListView list = findViewById(R.id.list);
		Button restore = new Button(this);
		restore.setText(R.string.kb_restore);
		restore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				observer.startRestore();
			}
		});
		// The footer is added before setAdapter, which older platform versions require for a
		// ListView footer.
		list.addFooterView(restore);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.listtext, R.id.TextView00, rows));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer sits at position available.size(), so this check keeps footer taps
				// away from startBilling; the footer's own listener starts the restore.
				if (position < available.size()) {
					observer.startBilling(available.get(position).itemCode);
				}
			}
		});
	}

	/**
	 * Shows the message; with closeAfter the screen ends after OK.
	 */
	public void showErrorDialog(String message, final boolean closeAfter, String title) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only with closeAfter does OK end the screen. The dialog cannot be
						// cancelled, so OK is the only way to dismiss it.
						if (closeAfter) {
							finish();
						}
					}
				})
				.show();
	}

	public void handleBillingError(String code) {
		// The error code itself is shown as the message, with an empty title, and the screen stays
		// open.
		showErrorDialog(code, false, "");
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public void onSuccess(String response) {
		setResult(RESULT_OK);
		finish();
	}
}
