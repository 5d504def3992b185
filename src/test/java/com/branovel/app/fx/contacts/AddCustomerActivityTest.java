/*
 * Robolectric tests of AddCustomerActivity in its two modes, new customer and new contact, opened
 * from the customer list and from the + menus of MainActivity and the contacts screen, and of a
 * business-card scan whose result screen fills the same fields. Tests fill the form and save, then
 * check the rows written into the server's JSON tables and that list screens show them after
 * reloading. Helpers from CustomerListActivityTest open screens, pick popup items and read list
 * rows. The scan test builds a camera photo holding a vCard QR code and hands it back to
 * CardActivity.
 */
package com.branovel.app.fx.contacts;

import static com.branovel.app.fx.work.CustomerListActivityTest.fromMeTab;
import static com.branovel.app.fx.work.CustomerListActivityTest.open;
import static com.branovel.app.fx.work.CustomerListActivityTest.popupItem;
import static com.branovel.app.fx.work.CustomerListActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.branovel.app.DemoApplication;
import com.branovel.app.R;
import com.branovel.app.StandInTest;
import com.branovel.app.fx.CustomerCategoryActivity;
import com.branovel.app.fx.MainActivity;
import com.branovel.app.fx.ShowResultActivity;
import com.branovel.app.fx.work.CardActivity;
import com.branovel.app.fx.work.CustomerListActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import javax.imageio.ImageIO;

public class AddCustomerActivityTest extends StandInTest {

	static void fill(Activity form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	/** The row of the stand-in's table whose field is value, or null. */
	static JSONObject row(String table, String field, String value) {
		// Linear scan where the first match wins; a row without the field never matches because
		// value is the receiver of equals, so value itself must not be null.
		for (Object o : server.data().getJSONArray(table)) {
			if (value.equals(((JSONObject) o).getString(field))) return (JSONObject) o;
		}
		return null;
	}

	/** MainActivity's "+" on a tab, then 手动创建. */
	private static AddCustomerActivity fromPlus(int tab) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, tab);
		click(main, R.id.iv_add);
		// The first popup entry's root view holds the manual-create row; the started intent is
		// passed on so the form gets whatever extras that tab put in.
		popupItem(0).getRootView().findViewById(R.id.ll_createby_manual).performClick();
		return Robolectric.buildActivity(AddCustomerActivity.class, nextStarted(main)).setup().get();
	}

	@Test
	public void newCustomerWithItsCategoryIsListed() throws Exception {
		signIn("zhangwei");
		ActivityController<CustomerListActivity> list = fromMeTab();
		AddCustomerActivity add = open(list.get(), AddCustomerActivity.class, R.id.iv_add).get();
		assertEquals("新建客户", ((TextView) add.findViewById(R.id.tv_title)).getText().toString());

		click(add, R.id.tv_category);
		ShadowActivity.IntentForResult asked = shadowOf(add).getNextStartedActivityForResult();
		// 102 is the request code the form uses for the category picker.
		assertEquals(102, asked.requestCode);
		CustomerCategoryActivity categories = Robolectric.buildActivity(CustomerCategoryActivity.class, asked.intent).setup().get();
		ListView lv = categories.findViewById(R.id.xl_customer_category);
		// Waits for the three top-level categories to load.
		waitUntil(() -> lv.getAdapter().getCount() == 3);
		// a tap folds up a category and the next unfolds it, each row on its own; a reused row shows its own category's
		View first = lv.getAdapter().getView(0, null, lv), second = lv.getAdapter().getView(1, null, lv);
		first.performClick();
		second.performClick();
		// One tap leaves second folded, so rows start unfolded and each tap toggles only its own
		// row.
		assertEquals(View.GONE, second.findViewById(R.id.xl_customer_sub_category).getVisibility());
		second.performClick();
		assertEquals(View.VISIBLE, second.findViewById(R.id.xl_customer_sub_category).getVisibility());
		// Binding position 0 into second's view shows first's folded state, not whatever state the
		// view held before.
		assertEquals(View.GONE, lv.getAdapter().getView(0, second, lv).findViewById(R.id.xl_customer_sub_category).getVisibility());
		// Unfolds the first category again so its sub list is shown for the pick below.
		first.performClick();
		click(categories, R.id.right_text); // 完成 with nothing chosen
		assertEquals("请选择一种客户类别", toast());
		ListView subs = lv.getAdapter().getView(0, null, lv).findViewById(R.id.xl_customer_sub_category); // 企业客户
		View retail = subs.getAdapter().getView(1, null, subs);
		assertEquals("零售业", ((TextView) retail.findViewById(R.id.tv_category_name)).getText().toString());
		// Ticking a sub-category's checkbox finishes the picker at once, without 完成.
		retail.findViewById(R.id.cb_customer_category).performClick();
		assertTrue(categories.isFinishing());
		// The picker's result is handed back by hand, as Robolectric does not route it.
		shadowOf(add).receiveResult(asked.intent, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
		assertEquals("客户类别：零售业", ((TextView) add.findViewById(R.id.tv_category)).getText().toString());

		fill(add, R.id.et_company_name, "西溪茶舍");
		fill(add, R.id.et_address, "杭州市西湖区龙井路1号");
		fill(add, R.id.et_name, "林晓");
		fill(add, R.id.et_phonenum, "13900009999");
		// Reset so the check below counts only this save: exactly one increment.
		DemoApplication.reloadLists = 0;
		click(add, R.id.right_text);
		waitUntil(() -> add.isFinishing());
		assertEquals(1, DemoApplication.reloadLists);
		JSONObject client = row("clients", "name", "西溪茶舍");
		// The chosen sub-category is stored as categoryId 12, the owner is the signed-in employee,
		// and the new contact points at the new client's cid.
		assertEquals("12", client.getString("categoryId"));
		assertEquals(employee("zhangwei").getString("cid"), client.getString("ownerId"));
		assertEquals(client.getString("cid"), row("contacts", "name", "林晓").getString("clientId"));

		// Pausing and resuming makes the list reload; the new customer comes first.
		list.pause().resume();
		ListView customers = list.get().findViewById(R.id.lv_visit);
		waitUntil(() -> !shown(customers).isEmpty() && shown(customers).get(0).equals("西溪茶舍"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.tab_contacts);
		CustomersActivity all = open(main, CustomersActivity.class, R.id.row_customers).get();
		ListView rows = all.findViewById(R.id.lv_customers);
		waitUntil(() -> shown(rows).contains("西溪茶舍"));
	}

	@Test
	public void newContactOfAnExistingCustomerIsListed() throws Exception {
		signIn("zhangwei");
		AddCustomerActivity add = fromPlus(R.id.tab_contacts);
		assertEquals("新建联系人", ((TextView) add.findViewById(R.id.tv_title)).getText().toString());
		// Contact mode hides the category and address fields.
		assertTrue(!add.findViewById(R.id.tv_category).isShown() && !add.findViewById(R.id.et_address).isShown());
		int clients = server.data().getJSONArray("clients").size();
		fill(add, R.id.et_company_name, "华兴制造有限公司");
		fill(add, R.id.et_name, "钱进");
		fill(add, R.id.et_phonenum, "13900008888");
		fill(add, R.id.et_position, "技术主管");
		click(add, R.id.right_text);
		waitUntil(() -> add.isFinishing());
		// An existing company name matches a client, so no client row is added and the contact
		// joins client 1.
		assertEquals(clients, server.data().getJSONArray("clients").size());
		assertEquals("1", row("contacts", "name", "钱进").getString("clientId"));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.tab_contacts);
		ContactsActivity contacts = open(main, ContactsActivity.class, R.id.row_contacts).get();
		ListView rows = contacts.findViewById(R.id.lv_contacts);
		waitUntil(() -> shown(rows).contains("钱进"));
		click(contacts, R.id.iv_add);
		popupItem(0).getRootView().findViewById(R.id.btn_add_client).performClick();
		// The contacts screen's add-client entry starts its form with createType
		// CREATE_CONTACT_MAUAL.
		assertEquals(ContactsActivity.CREATE_CONTACT_MAUAL, nextStarted(contacts).getStringExtra("createType"));
	}

	@Test
	public void emptyRequiredFieldIsRefusedAndNothingPosted() throws Exception {
		signIn("zhangwei");
		AddCustomerActivity add = fromPlus(R.id.tab_me);
		int clients = server.data().getJSONArray("clients").size(), contacts = server.data().getJSONArray("contacts").size();
		String[] refusals = {"请输入公司名称", "请输入公司地址", "请输入姓名", "请输入手机号"};
		int[] fields = {R.id.et_company_name, R.id.et_address, R.id.et_name};
		// Each save shows the refusal for the first empty field, which is then filled with "  x ";
		// the fourth save refuses the empty phone, so a padded value counts as filled.
		for (int i = 0; i < refusals.length; i++) {
			click(add, R.id.right_text);
			assertEquals(refusals[i], toast());
			if (i < fields.length) fill(add, fields[i], "  x ");
		}
		// Sleeping and idling gives any request a click might have started time to land before the
		// tables are compared.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!add.isFinishing());
		assertEquals(clients, server.data().getJSONArray("clients").size());
		assertEquals(contacts, server.data().getJSONArray("contacts").size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cameraPhotoOfACardFillsTheForm() throws Exception {
		Robolectric.setupContentProvider(ContactsTabTest.MediaScanner.class, MediaStore.AUTHORITY);
		signIn("zhangwei");
		CardActivity card = Robolectric.buildActivity(CardActivity.class).setup().get();
		// CardActivity starts the camera as it is created; the Uri in EXTRA_OUTPUT is where the
		// photo must be written.
		Intent camera = shadowOf(card).getNextStartedActivityForResult().intent;
		// the vCard as phones write it (CRLF, a folded line, a blank line), in the code on a card in an 8-megapixel photo
		String vcf = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:钱程\r\nTEL;CELL:13900000999\r\n\r\nORG;PREF;WORK:海川贸易有限公司;\r\n"
				+ "ADR;WORK:;;杭州市拱墅区\r\n 湖墅南路9号;;;;\r\nEND:VCARD\r\n";
		// UTF-8 is set so the Chinese text survives the encoding.
		BitMatrix qr = new QRCodeWriter().encode(vcf, BarcodeFormat.QR_CODE, 1200, 1200,
				Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		BufferedImage photo = new BufferedImage(3264, 2448, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 3264; x++) {
			for (int y = 0; y < 2448; y++) {
				// The code sits at 1000 to 2199 across and 600 to 1799 down on a white 3264 by
				// 2448 frame; qr.get takes coordinates relative to that corner.
				boolean dark = x >= 1000 && x < 2200 && y >= 600 && y < 1800 && qr.get(x - 1000, y - 600);
				photo.setRGB(x, y, dark ? 0 : 0xffffff);
			}
		}
		ImageIO.write(photo, "jpg", new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// RESULT_OK with null data, so the photo can only be read from the file.
		shadowOf(card).receiveResult(camera, Activity.RESULT_OK, null);
		ShowResultActivity result = next(card, ShowResultActivity.class);
		int[] fields = {R.id.et_name, R.id.et_phonenum, R.id.et_company_name, R.id.et_address};
		// The folded address comes back whole: the CRLF and the leading space are dropped, joining
		// 杭州市拱墅区 and 湖墅南路9号.
		String[] values = {"钱程", "13900000999", "海川贸易有限公司", "杭州市拱墅区湖墅南路9号"};
		for (int i = 0; i < fields.length; i++) {
			assertEquals(values[i], ((EditText) result.findViewById(fields[i])).getText().toString());
		}
		// With the server failing, saving still finishes the result screen and shows the network
		// toast.
		serverFails();
		click(result, R.id.right_text);
		waitUntil(() -> result.isFinishing());
		assertEquals("请检查网络!", toast());
	}
}
