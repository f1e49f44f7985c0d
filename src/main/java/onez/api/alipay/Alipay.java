/*
 * Pays an order through the Alipay SDK. The constructor, or the static pay shortcut, reads the
 * merchant credentials from shared preferences and builds a key="value" order string from the
 * order JSON. That string is signed with SignUtils, the signature is URL-encoded, and the sign
 * type is appended. PayTask.pay runs on a new thread and its result comes back through mHandler,
 * which broadcasts onez.dingwei.PAGE_UPDATE when the status is "9000". Every PayTask here is built
 * on MainActivity.win.
 */
package onez.api.alipay;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import onez.common.Onez;
import onez.dingwei.MainActivity;

import org.json.JSONObject;

public class Alipay {
    /**
     * Static defaults. pay() overwrites all four from shared preferences before building an order,
     * so the preference values are the ones used, and they are empty when unset.
     */
    public static String PARTNER = "[onezvar]PARTNER[/onezvar]";
    public static String SELLER = "[onezvar]SELLER[/onezvar]";
    public static String RSA_PRIVATE = "[onezvar]RSA_PRIVATE[/onezvar]";
    public static String RSA_PUBLIC = "[onezvar]RSA_PUBLIC[/onezvar]";

    /**
     * Values of Message.what that tell mHandler whether a message holds the pay result or the
     * account check result.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;
    private Context context;
    private JSONObject json;

    public static void pay(Context c,JSONObject j){
        new Alipay(c,j);
    }

    public Alipay(Context c,JSONObject j) {
        context = c;
        json = j;
        pay();
    }

    /**
     * Field initialisers run before the constructor body, so mHandler already exists when the
     * constructor calls pay(). Messages are handled on the thread that created this object.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((String) msg.obj);
                    // 支付宝返回此次支付结果及加签
                    payResult.getResult();
                    // 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Only status 9000 triggers the broadcast. Any other status, such as a
                        // cancel or a failure, ends with no action. The "kw" extra carries the
                        // order's "update" value.
                        Intent intent = new Intent("onez.dingwei.PAGE_UPDATE");
                        intent.putExtra("kw",Onez.getStr(json,"update"));
                        context.sendBroadcast(intent);
                    }
                    break;
                }
                case SDK_CHECK_FLAG: {
                    Toast.makeText(context, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }

        };

    };

    /*
     * call alipay sdk pay. 调用SDK支付
     *
     */
    public void pay() {
        // 订单

        PARTNER = Onez.mSharedPreferences.getString("alipay_pid", "");
        SELLER = Onez.mSharedPreferences.getString("alipay_seller", "");
        RSA_PRIVATE = Onez.mSharedPreferences.getString("alipay_rsa_private", "");
        RSA_PUBLIC = Onez.mSharedPreferences.getString("alipay_rsa_public", "");

        // The order JSON supplies title, body and price here; orderno, callback and return are
        // read inside getOrderInfo.
        String orderInfo = getOrderInfo(Onez.getStr(json,"title"), Onez.getStr(json,"body"), Onez.getStr(json,"price"));
        Onez.Log("###############"+orderInfo);
        // 对订单做RSA 签名
        String sign = sign(orderInfo);
        // UTF-8 is a charset every Java platform must support, so the catch is not expected to
        // run.
        try {
            // 仅需对sign 做URL编码
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // 完整的符合支付宝参数规范的订单信息
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
                + getSignType();

        // PayTask.pay waits for the user to finish the payment flow, so it runs off the calling
        // thread and hands the result string to mHandler as SDK_PAY_FLAG.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(MainActivity.win);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /*
     * check whether the device has authentication alipay account.
     * 查询终端设备是否存在支付宝认证账户
     *
     */
    public void check(View v) {
        // Follows the same pattern as pay: the account lookup runs on its own thread, and the
        // Boolean result reaches mHandler as SDK_CHECK_FLAG, which shows it in a toast.
        Runnable checkRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask payTask = new PayTask(MainActivity.win);
                // 调用查询接口，获取查询结果
                boolean isExist = payTask.checkAccountIfExist();

                Message msg = new Message();
                msg.what = SDK_CHECK_FLAG;
                msg.obj = isExist;
                mHandler.sendMessage(msg);
            }
        };

        Thread checkThread = new Thread(checkRunnable);
        checkThread.start();

    }

    /**
     * get the sdk version. 获取SDK版本号
     *
     */
    public void getSDKVersion() {
        // Runs on the calling thread and shows the SDK version in a toast.
        PayTask payTask = new PayTask(MainActivity.win);
        String version = payTask.getVersion();
        Toast.makeText(MainActivity.win, version, Toast.LENGTH_SHORT).show();
    }

    /**
     * create the order info. 创建订单信息
     *
     */
    public String getOrderInfo(String subject, String body, String price) {
        // 签约合作者身份ID
        String orderInfo = "partner=" + "\"" + PARTNER + "\"";

        // 签约卖家支付宝账号
        orderInfo += "&seller_id=" + "\"" + SELLER + "\"";

        // 商户网站唯一订单号
        orderInfo += "&out_trade_no=" + "\"" + Onez.getStr(json,"orderno") + "\"";

        // 商品名称
        orderInfo += "&subject=" + "\"" + subject + "\"";

        // 商品详情
        orderInfo += "&body=" + "\"" + body + "\"";

        // 商品金额
        orderInfo += "&total_fee=" + "\"" + price + "\"";

        // 服务器异步通知页面路径
        orderInfo += "&notify_url=" + "\"" + Onez.getStr(json,"callback") + "\"";

        // 服务接口名称， 固定值
        orderInfo += "&service=\"mobile.securitypay.pay\"";

        // 支付类型， 固定值
        orderInfo += "&payment_type=\"1\"";

        // 参数编码， 固定值
        orderInfo += "&_input_charset=\"utf-8\"";

        // 设置未付款交易的超时时间
        orderInfo += "&it_b_pay=\"30m\"";

        // 支付成功后跳转的页面
        orderInfo += "&return_url=\"" + Onez.getStr(json,"return") + "\"";

        // Example result: partner="P"&seller_id="S"&out_trade_no="N"&subject=...&return_url="R".
        // Only subject, body and price come from the parameters; the other values come from the
        // static fields, the order JSON and fixed strings.
        return orderInfo;
    }

    /**
     * get the out_trade_no for an order. 生成商户订单号
     *
     */
    public String getOutTradeNo() {
        // Builds a 10-character month-to-second timestamp, adds a random int and cuts the result
        // to 15 characters. For example, "0315142233" followed by -123456789 gives
        // "0315142233-1234".
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss",
                Locale.getDefault());
        Date date = new Date();
        String key = format.format(date);

        Random r = new Random();
        key = key + r.nextInt();
        key = key.substring(0, 15);
        return key;
    }

    /**
     * sign the order info. 对订单信息进行签名
     *
     */
    public String sign(String content) {
        // Signs with the RSA_PRIVATE value that pay() loaded. getSignType supplies the matching
        // sign_type="RSA" suffix.
        return SignUtils.sign(content, RSA_PRIVATE);
    }

    /**
     * get the sign type we use. 获取签名方式
     *
     */
    public String getSignType() {
        return "sign_type=\"RSA\"";
    }
}
