/*
 * Turns an XML receipt template into printer bytes, and runs a Bluetooth scan whose results come
 * back through a Handler. buildReceipt parses the template and places text, image and QR elements
 * as absolutely positioned views in a RelativeLayout. It draws that layout to one bitmap, hands
 * the bitmap to a ReceiptBuilder and encodes the command with EscPosEncoder; decodeBase64Image and
 * createQrCode supply the element bitmaps. startDiscovery resets the device list, registers the
 * paired DiscoveryReceiver and starts the scan. The receiver fills the list, which devicesToJson
 * can later serialize. The devices, handler and awaitingStart fields are state shared between this
 * helper and its receiver, and buildReceipt needs PosPrinterModule.staticContext to hold a context
 * because every view is created with it.
 */
package com.bririvo.Modules.posPrinter.receipt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.bririvo.Modules.posPrinter.PosPrinterModule;
import com.bririvo.Modules.posPrinter.command.ReceiptBuilder;
import com.bririvo.Modules.posPrinter.command.FontSize;
import com.bririvo.Modules.posPrinter.command.Direction;
import com.bririvo.Modules.posPrinter.command.EscPosEncoder;
import com.bririvo.Modules.posPrinter.command.Toggle;
import com.bririvo.Modules.posPrinter.command.PrintMode;
import com.bririvo.Modules.posPrinter.command.template.TemplateParser;
import com.bririvo.Modules.posPrinter.command.template.TemplateElement;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothPrinterHelper {
	BroadcastReceiver discoveryReceiver;
	/**
	 * Set by startDiscovery just before the scan starts; the receiver sends it one message and
	 * then clears it.
	 */
	Handler handler;
	/**
	 * Raw list of DeviceInfo filled by DiscoveryReceiver; it stays null until the first
	 * startDiscovery call.
	 */
	List devices;
	/** Set while the finish broadcast of a cancelled scan may still come, until this discovery starts. */
	boolean awaitingStart;
	
	public String selectedAddress;
	   
    public BluetoothPrinterHelper() {
		this.devices = null;
		this.handler = null;
        this.selectedAddress=null;
		// One receiver per helper, reused for every scan: startDiscovery registers it, and it
		// unregisters itself when its scan finishes.
		this.discoveryReceiver = new DiscoveryReceiver(this);
	}
    
    public static Bitmap decodeBase64Image(String base64Src) {
		Bitmap bitmap = null;
		try {
			// Any exception from invalid Base64 is caught below and gives null, and bytes that are
			// not a decodable image also give null, so callers must handle null.
			byte[] bitmapArray = Base64.decode(base64Src, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
    
    /**
     * Returns null for null or empty text or on any encoding failure. The matrix is width wide and
     * height high, and it uses error correction level H.
     */
    public static Bitmap createQrCode(String str,int width,int height,Bitmap logoBm) {
		try {
			if (str == null || "".equals(str)) {
				return null;
			}
			QRCodeWriter writer = new QRCodeWriter();
			Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			BitMatrix matrix = writer.encode(str,BarcodeFormat.QR_CODE, width, height, hints);
			// 二维矩阵转为一维像素数组,也就是一直横着排了
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (matrix.get(x, y)) {
						// Row-major index: with width 150, the module at x=3, y=2 lands at
						// pixels[303].
						pixels[y * width + x] = Color.BLACK;
					} else {
						pixels[y * width + x] = Color.WHITE;
					}
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
			// The stride equals width because the array holds exactly one row per width pixels,
			// with no padding.
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

    
    public static String devicesToJson(List devices) {
        JSONArray jsonArr = new JSONArray();
        for (int i = 0; i < devices.size(); i++) {
            // Every element must be a DeviceInfo or the cast throws; a JSONException drops only
            // that device from the array.
            DeviceInfo device=(DeviceInfo)devices.get(i);
            JSONObject json=new JSONObject();
            try {
					json.put("name", device.name);
					json.put("address", device.address);
                    json.put("isBonded", device.bonded);
					jsonArr.put(json);
            } catch (JSONException e) {
            		e.printStackTrace();
            }
        }
        return jsonArr.toString();
    }
    
    public static byte[] buildReceipt(int  paperSize,int maxLines,int headerHeight,String xml){
		TemplateParser templateParser=new TemplateParser(xml);
        ReceiptBuilder builder = new ReceiptBuilder();
        double dpi = 7.5;
		builder.setSize(paperSize, maxLines);
		builder.setHeaderHeight(headerHeight);
		builder.setDirection(Direction.FORWARD, FontSize.NORMAL);
		builder.setOrigin(0,0);
		builder.setOption(Toggle.ON);
		builder.clear();
		RelativeLayout relativeLay = new RelativeLayout(PosPrinterModule.staticContext);
		relativeLay.setBackgroundColor(Color.WHITE);
		// Paper size and line count are scaled by the 7.5 factor and truncated, e.g. paperSize 80
		// gives 600 and maxLines 100 gives 750.
		int printWidth=(int)(paperSize*dpi);
		int printHeight=(int)(maxLines*dpi);
		ViewGroup.LayoutParams layoutParam=new ViewGroup.LayoutParams(printWidth,printHeight);
        relativeLay.setLayoutParams(layoutParam);
        // Elements are added in template order, so a later element is drawn over an earlier one
        // where they overlap; tags other than text, img and qr are ignored.
        for (TemplateElement tmpEle : templateParser.elements) {
        		if (tmpEle.tagName.equals("text")) {
	        		String font_size=tmpEle.getAttribute("size");
	        		if(font_size==null)font_size="20";
	        		String left=tmpEle.getAttribute("left");
	        		if(left==null)left="0";
	        		String top=tmpEle.getAttribute("top");
	        		if(top==null)top="0";
	        		String center=tmpEle.getAttribute("center");
        			String rotate=tmpEle.getAttribute("rotate");
	        		if(rotate==null)rotate="0";
	        		String bold=tmpEle.getAttribute("bold");
	        		TextView txtView = new TextView(PosPrinterModule.staticContext);
	        		RelativeLayout.LayoutParams layoutParams;
	        		// Only "true" or "1" turn centering on: the view then spans the full print
	        		// width with centered gravity, so the text centers across the paper after its
	        		// left margin.
	        		if(center!=null&&(center.equals("true")||center.equals("1"))){
	        			layoutParams=new RelativeLayout.LayoutParams(printWidth,ViewGroup.LayoutParams.WRAP_CONTENT);
	        			txtView.setGravity(Gravity.CENTER);
	        		}else{
	        			layoutParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	        		}
	        		// The size, left and top attributes go through parseInt outside any try, so a
	        		// non-numeric value throws NumberFormatException out of buildReceipt.
	        		layoutParams.setMargins(Integer.parseInt(left), Integer.parseInt(top), 0, 0);
	        		txtView.setLayoutParams(layoutParams);
	        		txtView.setTextColor(Color.BLACK);
	        		txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX,Integer.parseInt(font_size));
	        		if(bold!=null&&(bold.equals("true")||bold.equals("1")))txtView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD)); 
	        		if(!rotate.equals("0"))txtView.setRotation(Float.parseFloat(rotate));
	        		txtView.setText(tmpEle.content);
	        		relativeLay.addView(txtView);
        		}else if (tmpEle.tagName.equals("img")){
        			String left=tmpEle.getAttribute("left");
	        		if(left==null)left="0";
	        		String top=tmpEle.getAttribute("top");
	        		if(top==null)top="0";
        			String rotate=tmpEle.getAttribute("rotate");
	        		if(rotate==null)rotate="0";
        			try{
        				Bitmap imgBm=decodeBase64Image(tmpEle.content);
        				int imgHeight=imgBm.getHeight();
        				// The image is redrawn onto an RGB_565 copy through a zero-saturation
        				// color matrix, which makes it grayscale; the original is recycled once
        				// copied.
        				Bitmap tempBitmap=Bitmap.createBitmap(imgBm.getWidth(), imgHeight, Bitmap.Config.RGB_565);
        				Canvas canvas=new Canvas(tempBitmap);
        				Paint paint=new Paint();
        				ColorMatrix colorMatrix=new ColorMatrix();
        				colorMatrix.setSaturation(0);
        				ColorFilter colorFilter=new ColorMatrixColorFilter(colorMatrix);
        				paint.setColorFilter(colorFilter);
        				canvas.drawBitmap(imgBm, 0, 0, paint);
        				imgBm.recycle();
        				ImageView imgView = new ImageView(PosPrinterModule.staticContext);
        				if(!rotate.equals("0"))imgView.setRotation(Float.parseFloat(rotate));
        				relativeLay.addView(imgView);
        				RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        				layoutParams.setMargins(Integer.parseInt(left), Integer.parseInt(top), 0, 0);
        				imgView.setLayoutParams(layoutParams);
        				imgView.setImageBitmap(tempBitmap);
        			}catch(Exception e){
        				
        			}
        		}else if(tmpEle.tagName.equals("qr")){
        			String left=tmpEle.getAttribute("left");
	        		if(left==null)left="0";
	        		String top=tmpEle.getAttribute("top");
	        		if(top==null)top="0";
	        		String width=tmpEle.getAttribute("width");
	        		if(width==null)width="150";
        			String rotate=tmpEle.getAttribute("rotate");
	        		if(rotate==null)rotate="0";
        			// The QR code is square, qrwidth by qrwidth, 150 px unless a width is given;
        			// empty content gives a null bitmap and leaves an empty ImageView.
        			int qrwidth=Integer.parseInt(width);
        			Bitmap qrBitmap=createQrCode(tmpEle.content,qrwidth,qrwidth,null);
    				ImageView imgView = new ImageView(PosPrinterModule.staticContext);
    				if(!rotate.equals("0"))imgView.setRotation(Float.parseFloat(rotate));
    				relativeLay.addView(imgView);
    				RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    				layoutParams.setMargins(Integer.parseInt(left), Integer.parseInt(top), 0, 0);
    				imgView.setLayoutParams(layoutParams);
    				imgView.setImageBitmap(qrBitmap);
        		}
        }
        relativeLay.setDrawingCacheEnabled(true); 
        relativeLay.setDrawingCacheQuality(RelativeLayout.DRAWING_CACHE_QUALITY_HIGH);
        relativeLay.setDrawingCacheBackgroundColor(Color.WHITE);
        //此处很关键
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // The layout is never attached to a window, so it has no size until measure and layout run
        // here; unspecified specs let its children set its size.
        relativeLay.measure(widthSpec, heightSpec);
        relativeLay.layout(0, 0, relativeLay.getMeasuredWidth(),relativeLay.getMeasuredHeight());
        relativeLay.buildDrawingCache();
        Bitmap bitmap = relativeLay.getDrawingCache();
        // The rendered layout goes to the builder as a single bitmap at its measured width, and
        // the drawing cache is destroyed only after this call.
        builder.addBitmap(10, 10, PrintMode.OVERWRITE,bitmap.getWidth(),bitmap);
        relativeLay.destroyDrawingCache();
		// The command list is read only after print has been added, and EscPosEncoder turns it
		// into the returned bytes.
		builder.print(1,1);
		return EscPosEncoder.encode(builder.getCommand());
    }
    
    public final void startDiscovery(Context context,Handler handler) throws Exception {
        // Reset any previously discovered devices
        if (this.devices == null) {
        	this.devices = new ArrayList();
        } else {
        	// The list is cleared in place, not replaced, so a list handed out in an earlier
        	// handler message is emptied too.
        	this.devices.clear();
        }
        final BluetoothAdapter localBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //判断是否具有蓝牙功能
        if ((localBluetoothAdapter != null) && (localBluetoothAdapter.isEnabled())) {
            if (localBluetoothAdapter.isDiscovering()) {
                // A running scan is cancelled so that this receiver sees a complete discovery from
                // the start; the cancelled scan's finish broadcast is skipped until this one starts.
                localBluetoothAdapter.cancelDiscovery();
                this.awaitingStart=true;
            }
            IntentFilter localIntentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            localIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            localIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            // The receiver is registered on every call; it unregisters itself only on its own
            // scan's finish broadcast.
            context.registerReceiver(this.discoveryReceiver, localIntentFilter);
			// The handler is stored before the scan starts so that the finish broadcast always
			// finds it.
			this.handler=handler;
            localBluetoothAdapter.startDiscovery();
        } else {
            // Thrown, with nothing registered and no scan started, when there is no adapter or it
            // is switched off.
            throw new Exception("该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能");
        }
    }
   
}
