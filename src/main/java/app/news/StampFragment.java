/*
 * Builds and updates a stamp card screen: a frame image, a stamp-count badge, a column with an
 * optional QR button, a sample image and an explanation, and a grid of stamp images placed from
 * per-layout coordinate tables. onCreateView inflates the root view once and reuses it after that,
 * then starts this fragment as a thread. run() waits 400 ms and, on the main thread, builds the
 * panel with buildStampPanel. If the panel already exists, it switches the layout when the stamp
 * type has changed. It then draws any empty slots with drawStamp. A stamp image comes from
 * resources, from StampImageCache, or from an ImageLoader request whose result reaches
 * onBitmapLoaded, which caches it, scales it and places it through updateStampImage. The grid
 * fields are written by setGridForType, buildStampPanel and refreshStampLayout and read by every
 * drawing method, and views are found again later by the tags "STAMP_i" and "STAMP_TEXT_i".
 */
package app.news;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.config.AppSettings;
import app.config.BeaconData;
import app.config.StampData;
import app.pallet.image.ImageLoader;
import app.util.BitmapUtils;
import app.base.BaseFragment;
import imagecache.StampImageCache;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

/**
 * スタンプカードの表示を担当するフラグメント
 * スタンプカード全体の背景画像・スタンプ画像・説明文を表示する
 * グリッドレイアウト（3×2〜5×10等）ごとに配置座標が異なるため、
 * 各レイアウトの座標を setGridForType() で設定して動的配置する
 */
public class StampFragment
        extends BaseFragment  // BaseFragment はアプリ共通基底フラグメント
        implements
        Runnable,             // Thread 内で遅延実行するために使用
        ImageLoader.ImageLoadListener {  // 非同期画像取得完了時のコールバック

	// ---- Activity・リソース ----------------------------------------------------
    RootActivityImpl act;        // ホストアクティビティ
    /**
     * Set in onCreate. Every decodeResource call in this class reads from it, so a drawing method
     * that runs before onCreate has no resources to decode from.
     */
    Resources resources;         // リソース参照（getResources() を毎回呼ばないためキャッシュ）
    ImageLoader requester;       // 非同期イメージローダ

    // ---- Viewキャッシュ --------------------------------------------------------
    RelativeLayout rootView;      // ルートレイアウト（再構築防止のためキャッシュ）
    /**
     * Created once and reused after that. refreshStampLayout only swaps its bitmap, and run()
     * checks it together with explainView to decide whether the panel has to be built.
     */
    ImageView frameImage = null;  // スタンプカード全体のフレーム背景画像
    TextView explainView = null;  // スタンプ獲得条件の説明テキスト
    LinearLayout detailLayout = null;  // 説明文・QRボタン・サンプル画像を包む縦並びレイアウト
    ImageView exampleImage;       // スタンプのサンプル画像
    ImageButton qrButton = null;  // QR有効時のみ表示されるQRコードリーダーボタン
    TextView stampCountView;      // 獲得スタンプ枚数の表示TextView
    /**
     * Kept as a field so that refreshStampLayout can move the badge below a new frame image
     * without building it again.
     */
    FrameLayout countBadge;       // スタンプ枚数バッジ（右上の数字エリア）

    // ---- グリッドレイアウト座標データ ------------------------------------------
    String stampType = null;       // 現在表示中のスタンプタイプ名
    /**
     * Caps every drawing loop. Slots at or past this index are never drawn, even when
     * getStampTotal() is larger.
     */
    int slotCount;                 // 現在のグリッドレイアウトの スタンプ欄数
    double imageScale;             // スタンプ画像の縮小率（スタンプ欄サイズに合わせる）
    double spacing;                // スタンプ間のマージン（現在は未使用）
    double labelXRatio = 0.0;     // スタンプ画像内のラベル横位置の比率（0.0〜1.0）
    double labelYRatio = 0.0;     // スタンプ画像内のラベル縦位置の比率（0.0〜1.0）
    double topOffset;             // スタンプグリッドの上端オフセット（px）
    /**
     * Values are in the card's own coordinate space. Each is multiplied by
     * getBaseWidth()*getScale() to get pixels. For example, with a factor of 1.5, column 170
     * becomes a leftMargin of 255.
     */
    double[] columnOffsets;       // スタンプ欄の左端X座標リスト（列ごと）
    /**
     * The row index is pos / columnOffsets.length, so this array needs at least ceil(slotCount /
     * column count) entries.
     */
    double[] rowOffsets;          // スタンプ欄の上端Y座標リスト（行ごと）

    // ---- 非同期読み込み管理 ----------------------------------------------------
    ArrayList<String> requestedIds = new ArrayList<String>(); // すでにダウンロード要求済みの画像ID（重複防止）

    // ---- 状態管理フラグ --------------------------------------------------------
    boolean ready = false;
    boolean started = false;

    /**
     * スタンプカードの初期レイアウトを構築する
     * フレーム背景・枚数テキスト・カウントバッジ・説明文・QRボタン・例示画像を配置する
     * 既にViewが生成済みの場合はキャッシュを使い再利用する
     */
    private void buildStampPanel() {
        // Any exception, such as a non-numeric count text, is caught below. The panel is then left
        // partly built, and whatever comes after the failing step is skipped.
        try {
            RootActivityImpl act = (RootActivityImpl) getActivity();
            ScrollView scrollView = rootView.findViewById(R.id.scrollView1);
            FrameLayout framelayout = scrollView.findViewById(R.id.stamp_frame);

            // The raw card type, which may be null, goes into the field that isCurrentStampType
            // compares against. Only the resource lookup below falls back to "regular".
            stampType = RootActivityImpl.stampCard.getStampType();

            // スタンプタイプが未設定の場合はデフォルトの "regular" を使用する
            String stampT = RootActivityImpl.stampCard.getStampType();
            if(stampT == null || stampT.isEmpty() || stampT.length() == 0){
                stampT = "regular";
            }

            // The frame resource is chosen with the fallback type, so a card with no type still
            // gets the "regular" frame.
            int stampImg = RootActivityImpl.stampData.getStampResId(stampT);

            // スタンプカードフレーム画像をビットマップ変換してスケール適用
            Bitmap bmp = BitmapFactory.decodeResource(resources, stampImg);
            // Scaling is skipped at a scale of exactly 1. Otherwise both dimensions are multiplied
            // by the same factor, which keeps the aspect ratio.
            if (act.getScale() != 1){
                bmp = BitmapUtils.scaleBitmap(
                        bmp, bmp.getWidth()*act.getScale(), bmp.getHeight()*act.getScale());
            }
            // フレーム画像の高さを記録（他Viewの配置基準点として使用する）
            float stampBgHeight = bmp.getHeight();
            // 画面幅に対するスケール後の幅（スタンプグリッドのX座標計算で使用）
            float stampPointWidth = act.getBaseWidth()*act.getScale();

            // フレーム画像ViewをまだInitしていない場合はここで生成する（再構築防止）
            if(frameImage == null) {
                frameImage = new ImageView(getActivity());
            }
            frameImage.setImageBitmap(bmp);

            int stampWidth = bmp.getWidth();
            FrameLayout.LayoutParams container = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            container.gravity = (Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // The frame is placed 2.5% of the base height below the top and centered horizontally.
            container.topMargin = (int) (act.getBaseHeight()*0.025);
            frameImage.setLayoutParams(container);
            framelayout.addView(frameImage);

            // スタンプ枚数テキスト（「0000000」形式で表示）
            TextView ct = new TextView(getActivity());
            // "%1$07d" pads the count with zeros to seven digits. For example, 42 becomes
            // "0000042", while a value with more than seven digits is printed in full.
            String cardCount = String.format("%1$07d",RootActivityImpl.stampCard.getStampCount());
            ct.setText(cardCount);
            ct.setTextColor(Color.BLACK);
            ct.setTextSize(act.getScale()*16);
            FrameLayout.LayoutParams stampContainer = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            stampContainer.gravity = (Gravity.TOP);
            // Both margins use the frame coordinate space, so the number lands at the same spot on
            // the frame image at any scale.
            stampContainer.leftMargin = (int)(stampPointWidth*466.0);
            stampContainer.topMargin = (int)(stampPointWidth*36.0);
            ct.setLayoutParams(stampContainer);
            framelayout.addView(ct);

            // スタンプ枚数バッジ（右上の黒い枠内に「スタンプ X枚」を表示）
            countBadge = new FrameLayout(getActivity());
            countBadge.setBackgroundResource(R.drawable.frame_border_stamp_black);

            // バッジの高さは固定値
            FrameLayout.LayoutParams countContainer = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, (int)(act.getBaseHeight()*0.088));
            countContainer.gravity = (Gravity.TOP | Gravity.RIGHT);
            countContainer.rightMargin = (int)(act.getBaseHeight()*0.025);

            // バッジはフレーム画像の下に配置する
            countContainer.topMargin = (int)(stampBgHeight + act.getBaseHeight()*0.03);
            countBadge.setLayoutParams(countContainer);

            // 現在の枚数を取得
            int stampCnt = Integer.parseInt(RootActivityImpl.stampCount.getCountText());

            // 「スタンプ」ラベルTextView
            TextView ct3 = new TextView(getActivity());
            ct3.setText(R.string.stamp_count_text);
            ct3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);            // 文字サイズ
            ct3.setTypeface(Typeface.DEFAULT_BOLD);      // 文字スタイル(太字)
            ct3.setTextColor(Color.rgb(255,255,255)); // 文字色
            ct3.setGravity(Gravity.CENTER);// 文字揃え
            FrameLayout.LayoutParams cct3 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            cct3.gravity = (Gravity.LEFT);
            cct3.leftMargin = (int)(act.getBaseHeight()*0.03);

            // 枚数（0〜9は1桁、10〜99は2桁、100以上は3桁）に応じて右マージンを調整する
            if (stampCnt < 10){
                cct3.rightMargin = (int)(act.getBaseHeight()*0.085);
            }else if (stampCnt >= 10 && stampCnt < 100){
                cct3.rightMargin = (int)(act.getBaseHeight()*0.105);
            }else {
                cct3.rightMargin = (int)(act.getBaseHeight()*0.140);
            }
            ct3.setLayoutParams(cct3);
            countBadge.addView(ct3);

            // スタンプ枚数数字表示（StampCount.getCountText() の値）
            stampCountView = new TextView(getActivity());
            stampCountView.setText(RootActivityImpl.stampCount.getCountText());
            stampCountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,21);            // 文字サイズ
            stampCountView.setTypeface(Typeface.DEFAULT_BOLD);      // 文字スタイル(太字)
            stampCountView.setTextColor(Color.rgb(255,255,255)); // 文字色
            stampCountView.setGravity(Gravity.CENTER);// 文字揃え
            FrameLayout.LayoutParams cct = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // The number sits at the badge's right edge and the label at its left edge, both
            // inside the same wrap-width FrameLayout.
            cct.gravity = (Gravity.RIGHT);
            cct.rightMargin = (int)(act.getBaseHeight()*0.03);
            stampCountView.setLayoutParams(cct);
            countBadge.addView(stampCountView);
            framelayout.addView(countBadge);

            // 枚数バッジの終わり

            // 説明文・QRボタン・例示画像を縦に並べるコンテナレイアウトを構築する
            int frameBodyConstant = (int)(act.getBaseHeight()*0.14);

            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            flp.gravity = (Gravity.TOP);
            flp.topMargin = (int)stampBgHeight + frameBodyConstant;
            detailLayout = new LinearLayout(getActivity());
            detailLayout.setOrientation(LinearLayout.VERTICAL);
            detailLayout.setLayoutParams(flp);

            // QRコードリーダーボタン（QR有効時のみ表示）
            if(RootActivityImpl.appSettings.isQrStampOn()){
                qrButton = new ImageButton(getActivity());
                qrButton.setImageResource(R.drawable.qrcode_reader_btn);
                qrButton.setBackground(null);
                qrButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                qrButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        tracker.track(screenName,"move_qrcode",null);
                    }
                });
                LinearLayout.LayoutParams qrButtonParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                qrButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
                qrButtonParams.leftMargin = (int)(30*act.getScale());
                qrButtonParams.rightMargin = (int)(30*act.getScale());
                qrButton.setLayoutParams(qrButtonParams);

                detailLayout.addView(qrButton);
            }

            // サンプル画像ImageView（ランクアップ有効時 / 通常の2パターン）
            Bitmap sampleBmp;
            if(RootActivityImpl.appSettings.isRankupStampOn()){
                // ランクアップ有効の場合は専用サンプル画像
                sampleBmp = BitmapFactory.decodeResource(resources, R.drawable.stamp_example_rankup);
            }else{
                sampleBmp = BitmapFactory.decodeResource(resources, R.drawable.stamp_example);
            }
            // The sample image uses the same scale rule as the frame, so the two keep their
            // proportions to each other.
            if (act.getScale() != 1){
                sampleBmp = BitmapUtils.scaleBitmap(
                        sampleBmp, sampleBmp.getWidth()*act.getScale(), sampleBmp.getHeight()*act.getScale());
            }
            exampleImage = new ImageView(getActivity());
            exampleImage.setImageBitmap(sampleBmp);

            LinearLayout.LayoutParams sampleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            sampleParams.gravity = Gravity.CENTER_HORIZONTAL;
            // The extra top margin is added only when there is no QR button above the sample image
            // to give spacing.
            if(!RootActivityImpl.appSettings.isQrStampOn()){
                sampleParams.topMargin = (int)(25*act.getScale());
            }
            exampleImage.setLayoutParams(sampleParams);

            detailLayout.addView(exampleImage);

            // スタンプ説明文テキストを stamp_explain 枠の内側にマージンを持たせて配置する
            int frameInnerMargin = (int)(act.getBaseHeight()*0.036);

            int baseHeight = (int)(act.getBaseHeight());
            if(explainView == null) {
                explainView = new TextView(getActivity());
            }
            explainView.setBackgroundResource(R.drawable.stamp_explain);
            // The explanation text is looked up with the raw card type, not with the "regular"
            // fallback used for the frame.
            explainView.setText(RootActivityImpl.stampData.getExplainText(
                    RootActivityImpl.stampCard.getStampType()));
            explainView.setTextColor(Color.RED);
            explainView.setTextSize(act.getScale()*(float)16);
            explainView.setPadding(
                    frameInnerMargin, frameInnerMargin, frameInnerMargin, frameInnerMargin);
            // The width is fixed at 90.1% of the base height. The height wraps the explanation
            // text.
            LinearLayout.LayoutParams explainParams = new LinearLayout.LayoutParams(
                    (int)(act.getBaseHeight()*0.901), LinearLayout.LayoutParams.WRAP_CONTENT);
            explainParams.gravity = Gravity.CENTER_HORIZONTAL;
            explainParams.leftMargin = (int)(30*act.getScale());
            explainParams.rightMargin = (int)(30*act.getScale());
            // The bottom margin is in frame coordinates, which keeps space under the explanation
            // at the end of the scrolling area.
            explainParams.bottomMargin = (int)(stampPointWidth*130);
            explainView.setLayoutParams(explainParams);

            detailLayout.addView(explainView);

            // detailLayoutに 説明文のTextView, サンプル画像ImageView, QRボタンが揃ったので配置する
            framelayout.addView(detailLayout);

            // Types other than "regular" move the whole grid down by 9.05% of the base height.
            // drawStamp adds topOffset as plain pixels after the coordinates are scaled.
            if(stampType != null && stampType.length() != 0 && !stampType.equals("regular")){
                topOffset = (int) (act.getBaseHeight() * 0.0905);
            }else{
                topOffset = 0;
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 指定インデックスにある単一スタンプをグリッド座標に従って描画する
     * getStampKey() の内容に応じて画像取得元を切り替える：
     *   "install"        → インストールスタンプ
     *   "introduce"      → 紹介スタンプ
     *   "beacon*"        → ビーコンスタンプ（キャッシュ or 画像取得）
     *   "StampPlus"      → 独自スタンプ（キャッシュ or 画像取得）
     *   "qr*" / "QR"     → QRスタンプ（キャッシュ or 画像取得）
     * 未取得の場合は requestedIds で重複を防ぎつつ画像取得をリクエストし、後で updateStampImage() で差し込む
     *
     * @param pos     スタンプのインデックス（0 〜 stampTotal-1）
     * @param isAnime 獲得アニメ再生を行うか
     */
    private void drawStamp(int pos, boolean isAnime){
        // The grid tables are filled lazily, so drawStamp can run even if onCreateView's initGrid
        // has not yet filled them.
        if(columnOffsets == null || rowOffsets == null){
            initGrid();
        }

        // 1行あたりの列数
        int numCol = columnOffsets.length;

        ScrollView scrollView = rootView.findViewById(R.id.scrollView1);
        FrameLayout framelayout = scrollView.findViewById(R.id.stamp_frame);

        Bitmap stampImage = null;

        // スタンプキーの種別に応じて画像取得元を切り替える
        if (RootActivityImpl.stampData.getStampKey(pos).equals("install")){
            // インストールスタンプ：リソースから直接取得
            stampImage = BitmapFactory.decodeResource(resources, R.drawable.stamp_install);
        }else if(RootActivityImpl.stampData.getStampKey(pos).equals("introduce")){
            // 紹介スタンプ：リソースから直接取得
            stampImage = BitmapFactory.decodeResource(resources, R.drawable.stamp_friends);
        }else if(RootActivityImpl.stampData.getStampKey(pos).startsWith("beacon")){
            // ビーコンスタンプ：StampImageCache にあれば即座に表示・なければ画像取得をリクエストし後で差し込む
            if(StampImageCache.get(getActivity(),RootActivityImpl.stampData.getStampKey(pos)) != null){
                stampImage = StampImageCache.get(getActivity(),RootActivityImpl.stampData.getStampKey(pos));
                if(stampImage == null){
                    stampImage = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
                }
            }else{
                // This gives -1 when the key has no dot or no beacon notice matches. In that case
                // the default stamp is drawn and no request is made.
                int imgId = getRewardLevel(RootActivityImpl.stampData.getStampKey(pos));
                if(imgId <= 0) {
                    // 画像IDなし：デフォルト画像
                    stampImage = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
                }else{
                    // 未リクエストの場合のみ画像取得をリクエストする
                    if(!requestedIds.contains(RootActivityImpl.stampData.getStampKey(pos))){
                        requestedIds.add(RootActivityImpl.stampData.getStampKey(pos));
                        // This is the number after the first dot, so "beacon.12" gives 12.
                        // onBitmapLoaded caches the result under "beacon."+"12", which is the same
                        // key this branch looks up in the cache.
                        int nid = Integer.valueOf(RootActivityImpl.stampData.getStampKey(pos).split("\\.")[1]);
                        requester.load(getActivity(),"id="+String.valueOf(imgId),String.valueOf(nid));

                    }
                }
            }
        }else if(RootActivityImpl.stampData.getStampKey(pos).equals("StampPlus")){
            // 独自スタンプ：StampImageCache または画像取得
            if(StampImageCache.get(getActivity(),RootActivityImpl.stampData.getStampKey(pos)) != null){
                stampImage = StampImageCache.get(getActivity(),RootActivityImpl.stampData.getStampKey(pos));
                if(stampImage == null){
                    stampImage = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
                }
            }else{
                // StampPlus slots share one image id from the app settings. Deduplicating on that
                // id means several StampPlus slots trigger a single download.
                int imgId = RootActivityImpl.appSettings.getNecStampImage();
                if(imgId <= 0) {
                    // 画像IDなし：デフォルト画像
                    stampImage = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
                }else{
                    // 未リクエストの場合のみ画像取得をリクエストする
                    if(!requestedIds.contains(String.valueOf(imgId))){
                        requestedIds.add(String.valueOf(imgId));
                        // The "StampPlus" tag makes onBitmapLoaded cache the image under that key,
                        // and updateStampImage then updates every slot whose key is "StampPlus".
                        requester.load(getActivity(),"id="+String.valueOf(imgId),"StampPlus");
                    }
                }

            }
        }else if(RootActivityImpl.stampData.getStampKey(pos).startsWith("qr") || RootActivityImpl.stampData.getStampKey(pos).equals("QR")){

            // QRスタンプ：qr_id に対応する画像をキャッシュから取得、なければ画像取得をリクエストする
            // 対応する画像IDがない場合は stamp_normal にfallback
            StampData.StampInfo stampData = RootActivityImpl.stampData.getStampInfo(pos);

            // This is the image id from the QrStamp entry that matches this slot's qr id, or -1 if
            // none matches. It is also part of the cache key "qr,<id>".
            int value_id = getRankValue(RootActivityImpl.stampData.getStampKey(pos), pos);
            if(StampImageCache.get(getActivity(),RootActivityImpl.stampData.getStampKey(pos)) != null
                    || StampImageCache.get(getActivity(),"qr,"+String.valueOf(value_id)) != null){

                // A slot with a positive qr id reads the "qr,<value_id>" cache entry. Any other
                // slot reads the entry stored under its own stamp key.
                if(stampData.getQrId() > 0){
                    stampImage = StampImageCache.get(getActivity(),"qr,"+String.valueOf(value_id));
                }else{
                    stampImage = StampImageCache.get(getActivity(),RootActivityImpl.stampData.getStampKey(pos));
                }

                if(stampImage == null){
                    stampImage = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
                }
            }else{
                // Requests are deduplicated by image id, so QR slots that share an image cause one
                // download.
                if(value_id > 0) {
                    // 未リクエストの場合のみ画像取得をリクエストする
                    if(!requestedIds.contains(String.valueOf(value_id))){
                        requestedIds.add(String.valueOf(value_id));
                        if(RootActivityImpl.stampData.getStampKey(pos).equals("QR")){
                            int qr_id = stampData.getQrId();
                        }else{
                            int qr_id = Integer.valueOf(RootActivityImpl.stampData.getStampKey(pos).replace(",",".").split("\\.")[1]);
                        }
                        // The tag "qr,<value_id>" is the value that updateStampImage matches
                        // against each QR slot's getRankValue result.
                        requester.load(getActivity(),"id="+String.valueOf(value_id),"qr,"+String.valueOf(value_id));

                    }
                }else{
                    // 画像IDなし：デフォルト画像
                    stampImage = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
                }

            }
        }else{
            // その他：デフォルト画像（stamp_normal）
            stampImage = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
        }

        // スケールまたはグリッドの縮小率が1でない場合は縮小が必要
        if(stampImage != null && (act.getScale() != 1 || imageScale != 1)){
            // The target size comes from stamp_normal, not from the fetched image. For example,
            // with a 200 px normal stamp, a scale of 1 and the 3×3 imageScale of 0.8, every stamp
            // becomes 160 px whatever its source size.
            Bitmap bmp1 = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
            // stamp_normal の大きさを基準に縮小
            stampImage = BitmapUtils.scaleBitmap(
                    stampImage, bmp1.getWidth()*act.getScale()*imageScale, bmp1.getHeight()*act.getScale()*imageScale);
        }

        // グリッド座標に掛ける倍率
        float stampPointWidth = act.getBaseWidth()*act.getScale();

        ImageView m3 = new ImageView(getActivity());
        m3.setBackgroundColor(Color.TRANSPARENT);

        // These tags are how removeStampView, removeStampViews, updateStampImage and run() find
        // this slot again, so they must stay unique per index.
        m3.setTag("STAMP_"+String.valueOf(pos));
        if(stampImage != null) {
            m3.setImageBitmap(stampImage);
        }
        FrameLayout.LayoutParams mp3 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        mp3.gravity = (Gravity.TOP);
        // 列座標は pos % numCol（列インデックス）、行座標は pos / numCol（行インデックス）で決定する
        mp3.leftMargin = (int)(columnOffsets[pos%numCol]*stampPointWidth);
        // topOffset is added after scaling because buildStampPanel and refreshStampLayout set it
        // in pixels.
        mp3.topMargin = (int)(rowOffsets[pos/numCol]*stampPointWidth+topOffset);
        m3.setLayoutParams(mp3);
        framelayout.addView(m3);

        // スタンプラベルTextViewを追加する（画像がまだない場合は非表示にし、updateStampImage() で表示する）
        StampData.StampInfo stampData = RootActivityImpl.stampData.getStampInfo(pos);
        TextView label = new TextView(getActivity());
        label.setTag("STAMP_TEXT_"+String.valueOf(pos));
        // The typeface is created from assets again for every slot that is drawn.
        label.setTypeface(
                Typeface.createFromAsset(
                        getActivity().getAssets(),
                        "fonts/MrDafoe-Regular.ttf"
                )
        );
        label.setTextColor(Color.rgb(63,63,63));
        label.setTextSize(14);
        label.setText(stampData.getLabel());
        // The label offset depends on the scaled image's size. For example, a 100 px wide stamp
        // with labelXRatio 0.30 shifts the label 30 px to the right of the slot's left edge.
        if(stampImage != null) {
            // ラベルをスタンプ画像内の相対位置（labelXRatio/labelYRatio）に合わせて配置する
            FrameLayout.LayoutParams labelParam = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            labelParam.gravity = (Gravity.TOP);
            labelParam.leftMargin = (int)(columnOffsets[pos%numCol]*stampPointWidth)
                    + (int)(stampImage.getWidth()*labelXRatio);
            labelParam.topMargin = (int)(rowOffsets[pos/numCol]*stampPointWidth)
                    + (int)(stampImage.getHeight()*labelYRatio) + (int)topOffset;
            label.setLayoutParams(labelParam);
        }else{
            // 画像取得前はラベルを非表示にする
            label.setVisibility(View.INVISIBLE);
        }
        framelayout.addView(label);

        if(isAnime) {
            animateStamp(m3,pos);
        }
    }

    /**
     * 獲得アニメーションを再生する
     * 最後のスタンプ欄の場合はアニメーション終了時に "complete_stamp" イベントを通知する
     * @param m3　アニメーションさせるView
     * @param pos スタンプのインデックス
     */
    private void animateStamp(ImageView m3, int pos){
        // スタンプを押印するアニメーションを描画
        Animation aim2 = AnimationUtils.loadAnimation(getActivity(), R.anim.stamp_add_anim);

        // Only the last slot of the current layout gets a listener. For example, in 5×5 this is
        // pos 24, and the event fires when its stamping animation ends.
        if((pos) == slotCount-1) {
            aim2.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation arg0) {
                }

                public void onAnimationRepeat(Animation arg0) {
                }

                public void onAnimationEnd(Animation arg0) {
                    trackEvent(screenName, "complete_stamp");
                }
            });
        };
        m3.startAnimation(aim2);
    }

    /**
     * 現在のスタンプタイプに該当するグリッド座標系を初期化する
     */
    private void initGrid(){
        // A local variable reads the card's current type, so initGrid does not depend on the
        // stampType field that isCurrentStampType compares against.
        String stampType = RootActivityImpl.stampCard.getStampType();

        setGridForType(stampType);
    }

    /**
     * スタンプタイプのレイアウトキーに応じてグリッドデータを一括セットする
     *
     * 各レイアウトごとに以下の値を設定する：
     * - slotCount: スタンプが押されるセルの総数
     * - imageScale: スタンプ画像の縮小係数（セルサイズに収まるよう調整）
     * - spacing: スタンプ間の余白
     * - labelXRatio/labelYRatio: スタンプ画像内でのラベルテキストの相対位置（0.0〜1.0）
     * - columnOffsets: 各列セルの左端X座標リスト（stampPointWidth を乗じて使用）
     * - rowOffsets: 各行セルの上端Y座標リスト（stampPointWidth を乗じて使用）
     * レイアウトキーが未設定または "5×5" の場合は 5×5 として扱う
     */
    private void setGridForType(String stampType){

        // A layout key that matches no branch leaves every grid field as the previous call set it.
        // Keys must match exactly, including the × sign and the full-width ＋ in "4×3＋1".
        String layoutType = RootActivityImpl.stampData.getLayoutKey(stampType);
        if(layoutType == null || layoutType.isEmpty() || layoutType.equals("")
                || layoutType.equals("5×5")){
            slotCount = 25;
            labelXRatio = 0.30;
            labelYRatio = 0.75;
            imageScale = 0.5;
            columnOffsets =  new double[] { 58,  170, 285.0, 397.0, 508.0 };
            rowOffsets =  new double[] {  135.0,  229.0, 320.0, 412.0, 505.0 };

        }else if (layoutType.equals("3×2")){
            // These coordinates belong to larger stamps than the 5×5 layout, so imageScale is 1.0
            // and the stamps keep the full stamp_normal size.
            slotCount = 6;
            imageScale = 1.0;
            labelXRatio = 0.65;
            labelYRatio = 0.90;
            columnOffsets =  new double[] { 56.0,  250, 440};
            rowOffsets =  new double[] { 145,  335.0 };
        }else if (layoutType.equals("3×3")){
            slotCount = 9;
            imageScale = 0.8f;
            spacing = 16;
            labelXRatio = 0.65;
            labelYRatio = 0.85;
            columnOffsets =  new double[] { 73,  262,  450};
            rowOffsets =  new double[] { 135,  273, 410 };
        }else if (layoutType.equals("4×4") ) {
            slotCount = 16;
            imageScale = 0.65f;
            labelXRatio = 0.45;
            labelYRatio = 0.85;
            columnOffsets =  new double[] { 60,  202,  342, 485};
            rowOffsets =  new double[] { 137,  259, 380, 505 };
        }else if (layoutType.equals("5×2")) {
            // There are 10 slots on a 4-column, 3-row table. For example, pos 9 gives column 9%4=1
            // and row 9/4=2.
            slotCount = 10;
            imageScale = 0.75;
            labelXRatio = 0.45;
            labelYRatio = 0.85;
            columnOffsets =  new double[] {  52,  194, 334, 477};
            rowOffsets =  new double[] { 142,  282, 422.0 };
        }
        else if (layoutType.equals("5×8")) {
            // This layout reuses the 5×5 columns and extends the rows by about 92 units each. The
            // 5×6 and 5×10 layouts follow the same pattern with 6 and 10 rows.
            slotCount = 40;
            labelXRatio = 0.30;
            labelYRatio = 0.75;
            imageScale = 0.5;
            columnOffsets =  new double[] { 58,  170, 285.0, 397.0, 508.0 };
            rowOffsets =  new double[] {  135.0,  229.0, 320.0, 412.0, 505.0,596.0, 688.0, 780.0 };
        }
        else if (layoutType.equals("5×6")) {
            slotCount = 30;
            labelXRatio = 0.30;
            labelYRatio = 0.75;
            imageScale = 0.5;
            columnOffsets =  new double[] { 58,  170, 285.0, 397.0, 508.0 };
            rowOffsets =  new double[] {  135.0,  229.0, 320.0, 412.0, 505.0,596.0 };
        }
        else if (layoutType.equals("5×10")) {
            slotCount = 50;
            labelXRatio = 0.30;
            labelYRatio = 0.75;
            imageScale = 0.5;
            columnOffsets =  new double[] { 58,  170, 285.0, 397.0, 508.0 };
            rowOffsets =  new double[] {  135.0,  229.0, 320.0, 412.0, 505.0,596.0, 688.0, 780.0, 872.0, 964.0 };
        }
        else if (layoutType.equals("4×3＋1")){
            // There are 13 slots on the 4×4 tables, so pos 12 lands in column 0 of row 3 and the
            // rest of that row stays empty.
            slotCount = 13;
            imageScale = 0.65f;
            labelXRatio = 0.45;
            labelYRatio = 0.85;
            columnOffsets = new double[] { 60,  202,  342, 485};
            rowOffsets = new double[] { 137,  259, 380, 505 };
        }
    }

    /**
     * 非同期でダウンロードされたスタンプ画像をメインスレッドでViewに反映する
     * キーに一致するスタンプのViewに画像を差し込み、ラベルを配置して表示する
     *
     * @param img       ダウンロードしたBitmap
     * @param stampKey  ダウンロードしたスタンプキー
     */
    private void updateStampImage(final Bitmap img, final String stampKey){

        // The work is posted to the main looper so that the view changes run on the UI thread,
        // whichever thread delivers the bitmap.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {

                float stampPointWidth = act.getBaseWidth()*act.getScale();
                int loopCnt = RootActivityImpl.stampData.getStampTotal();
                int shownCount = RootActivityImpl.stampCard.getUnreadCount();

                // Both bounds are needed: slots past slotCount have no coordinates, and stamp keys
                // past getStampTotal() may not exist.
                for(int i=0;i<loopCnt && i<slotCount;i++){

                    // A slot matches when its key is "beacon.<tag>", equals the tag itself (as
                    // "StampPlus" does), or is a QR slot whose rank value gives "qr,<tag value>".
                    // Every matching slot gets the same bitmap.
                    String ids = "beacon."+stampKey;
                    String imgid = RootActivityImpl.stampData.getStampKey(i);

                    // Only QR keys are looked up. Other keys get -1, so "qr,-1" never equals a tag
                    // that came from a positive image id.
                    int value = (imgid.startsWith("qr") || imgid.equals("QR")) ? getRankValue(imgid, i) : -1;
                    String imgQrId = "qr,"+String.valueOf(value);
                    if(imgid.equals(ids) || imgid.equals(stampKey) || imgQrId.equals(stampKey)) {
                        if(columnOffsets == null || rowOffsets == null){
                            initGrid();
                        }

                        int numCol = columnOffsets.length;

                        // This assumes drawStamp has already added this slot's views under these
                        // tags.
                        ImageView m3 = (ImageView) rootView.findViewWithTag("STAMP_"+String.valueOf(i));
                        m3.setImageBitmap(img);
                        // Only unread slots, those at or past the unread count, replay the
                        // stamping animation when their image arrives late.
                        if(i >= shownCount) {
                            animateStamp(m3,i);
                        }

                        FrameLayout.LayoutParams mp3 = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        mp3.gravity = ( Gravity.TOP );
                        mp3.leftMargin = (int) (columnOffsets[i % numCol]*stampPointWidth);
                        mp3.topMargin = (int) (rowOffsets[i / numCol]*stampPointWidth+topOffset);
                        m3.setLayoutParams(mp3);
                        m3.invalidate();

                        TextView textLabel = (TextView) rootView.findViewWithTag("STAMP_TEXT_" + String.valueOf(i));
                        FrameLayout.LayoutParams labelParam = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        labelParam.gravity = (Gravity.TOP);
                        // The label offsets use the dimensions of the delivered bitmap.
                        // onBitmapLoaded has already scaled it to match what drawStamp would
                        // produce.
                        labelParam.leftMargin = (int) (columnOffsets[i % numCol]*stampPointWidth)
                                + (int) (img.getWidth() * labelXRatio);
                        labelParam.topMargin = (int) (rowOffsets[i / numCol]*stampPointWidth)
                                + (int) (img.getHeight() * labelYRatio) + (int) topOffset;
                        textLabel.setLayoutParams(labelParam);
                        textLabel.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }

    /**
     * ビーコンスタンプのキー（"beacon.ID" 形式）から対応するスタンプ画像IDを取得する
     * @param key　stampキー
     * @return スタンプ画像ID（該当なしの場合は -1）
     */
    private int getRewardLevel(String key) {
        // A key with no dot cannot carry a beacon id, so -1 sends the caller to the default image.
        if (key.indexOf(".") == -1) {
            return -1;
        }
        // For example, "beacon.12" gives 12. A non-numeric part after the dot throws
        // NumberFormatException.
        int beaconId = Integer.valueOf(key.split("\\.")[1]);
        BeaconData beaconData = RootActivityImpl.beaconNotices;
        for (BeaconData.BeaconNotice beaconNotice : beaconData.getNotices()) {
            if (beaconNotice.getNoticeId() == beaconId) {
                // The first notice with a matching id wins, and its stamp id becomes the image to
                // request.
                return beaconNotice.getStamp().getId();
            }
        }
        return -1;
    }

    /**
     * QRスタンプのキーから qr_id を取り出し、appSettings.getQrStamps() から対応する画像IDを取得する
     * @param key スタンプのキー
     * @param index キーが "QR" の場合に qr_id を取得するスタンプのインデックス
     * @return 対応する画像ID（該当なしの場合は -1）
     */
    private int getRankValue(String key,int index){
        int imgid = -1;

        // Keys such as "qr3", with no separator, are not treated as QR ids. Only "QR" itself takes
        // its id from the stamp info.
        if(key.indexOf(".") == -1 && key.indexOf(",") == -1 && !key.equals("QR")){
            // 区切り文字がなく "QR" でもない場合は対象外
            return -1;
        }else{
            int qrId;
            if(key.equals("QR")){
                // "QR": スタンプ情報から qr_id を取得する
                StampData.StampInfo stampData = RootActivityImpl.stampData.getStampInfo(index);
                qrId = stampData.getQrId();
            }else{
                // Commas are turned into dots first, so "qr,5" and "qr.5" both give 5.
                qrId = Integer.valueOf((key.replace(",",".")).split("\\.")[1]);
            }

            // The first QrStamp whose id matches supplies the image id. If none matches, the loop
            // ends and -1 is returned.
            for (AppSettings.QrStamp qrstamp : RootActivityImpl.appSettings.getQrStamps()) {
                if (qrstamp.getId() == qrId) {
                    return qrstamp.getImageId();
                }
            }
        }
        return imgid;
    }

    // 指定スタンプ欄のスタンプViewとラベルを削除する
    private void removeStampView(int pos){
        // Both lookups may find nothing for a slot that was never drawn. The null checks then make
        // this a no-op.
        ScrollView scrollView = rootView.findViewById(R.id.scrollView1);
        FrameLayout framelayout = scrollView.findViewById(R.id.stamp_frame);
        View delImage = rootView.findViewWithTag("STAMP_"+String.valueOf(pos));
        View delName = rootView.findViewWithTag("STAMP_TEXT_"+String.valueOf(pos));
        if(delImage != null) {
            framelayout.removeView(delImage);
        }
        if(delName != null) {
            framelayout.removeView(delName);
        }
    }

    // 全スタンプ欄のスタンプViewとラベルを削除する 再描画前の処理
    public void removeStampViews(){
        ScrollView scrollView = rootView.findViewById(R.id.scrollView1);
        FrameLayout framelayout = scrollView.findViewById(R.id.stamp_frame);

        // slotCount is whatever the last setGridForType set. run() calls this before
        // refreshStampLayout, so the old layout's count applies and every old view goes.
        for(int i=0; i<slotCount; i++){
            // 削除対象のオブジェクトの取得
            ImageView delImage = (ImageView) rootView.findViewWithTag("STAMP_"+String.valueOf(i));
            TextView delName = (TextView) rootView.findViewWithTag("STAMP_TEXT_"+String.valueOf(i));

            // The label is removed only together with its image, because drawStamp always adds the
            // two as a pair.
            if(delImage != null) {
                framelayout.removeView(delImage);
                framelayout.removeView(delName);
            }
        }
    }

    /**
     * スタンプタイプの変化に応じてスタンプカードのレイアウトを切り替える
     *
     * 処理順序：
     *   1. 新しいスタンプタイプのグリッドデータを設定
     *   2. フレーム背景画像を新しいタイプの画像に差し替え
     *   3. 枚数バッジを配置し直し、スタンプ枚数テキストを現在値に更新
     *   4. 説明文を新しいタイプの説明に更新
     *   5. スタンプグリッドの上端オフセットを設定
     *
     * @param sTypeStr     更新先のスタンプタイプ名
     */
    public void refreshStampLayout(String sTypeStr) {

        // The grid tables are replaced first, so slotCount, offsets and label ratios already
        // belong to the new type before any later drawStamp call. This method does not set the
        // stampType field, so callers do.
        setGridForType(sTypeStr);

        int stampBgId = RootActivityImpl.stampData.getStampResId(sTypeStr);
        Bitmap bmp = BitmapFactory.decodeResource(resources, stampBgId);
        if (act.getScale() != 1){
            bmp = BitmapUtils.scaleBitmap(bmp, bmp.getWidth()*act.getScale(), bmp.getHeight()*act.getScale());
        }
        // 配置計算用に現在の画像の高さを測定
        float stampBgHeight = bmp.getHeight();
        float stampPointWidth = act.getBaseWidth()*act.getScale();

        frameImage.setImageBitmap(bmp);

        // 枚数バッジ配置を更新する

        FrameLayout.LayoutParams cnt = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        cnt.rightMargin = (int)(act.getBaseHeight()*0.025);

        // バッジはフレーム画像の下に配置する
        cnt.topMargin = (int)(stampBgHeight + act.getBaseHeight()*0.03);
        countBadge.setLayoutParams(cnt);

        stampCountView.setText(RootActivityImpl.stampCount.getCountText());

        int frameBodyConstant = (int)(act.getBaseHeight()*0.14);

        explainView.setText(RootActivityImpl.stampData.getExplainText(sTypeStr));

        // New params replace the ones from buildStampPanel: a fixed width of 90.1% of the base
        // height, centered, starting 14% below the frame.
        FrameLayout.LayoutParams flp2 = new FrameLayout.LayoutParams(
                (int)(act.getBaseHeight()*0.901), FrameLayout.LayoutParams.WRAP_CONTENT);
        flp2.gravity = (Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        flp2.topMargin = (int)stampBgHeight + frameBodyConstant;
        detailLayout.setLayoutParams(flp2);

        // regular 以外のタイプではスタンプグリッドを下げる
        if(sTypeStr != null && sTypeStr.length() != 0 && !sTypeStr.equals("regular")){
            topOffset = (int)(act.getBaseHeight()*0.0905);

        }else{
            topOffset = 0;
        }
    }

    /**
     * 現在のスタンプタイプ（未設定なら "regular"）でスタンプをリロードするエントリーポイント
     * @param isHidden true なら全スタンプを、false なら未読分のみを描画する
     */
    public void reloadStamps(boolean isHidden){
        
        String stampType = RootActivityImpl.stampCard.getStampType();
        // The "regular" fallback means a card with no type is compared and laid out as "regular".
        if(stampType == null || stampType.length() == 0){
            stampType = "regular";
        }
        reloadStampsOfType(isHidden, stampType);
    }

    /**
     * 指定スタンプタイプに従ってスタンプを再描画する
     *
     * スタンプタイプが変わった場合は refreshStampLayout() でレイアウト全体を再構成し、
     * 同タイプの場合は枚数テキストのみ更新する。
     *
     * isHidden=false の場合は未読分のみをアニメーション付きで描画する
     *
     * @param isHidden     true なら全スタンプを描画するか
     * @param sTypeStr     表示するスタンプタイプ文字列
     */
    public void reloadStampsOfType(boolean isHidden, String sTypeStr){

        // The layout is rebuilt only when the type differs from the one last recorded. Otherwise
        // only the badge number is refreshed.
        if(stampType == null || !stampType.equals(sTypeStr)){
            stampType = sTypeStr;
            // レイアウトを切り替え
            refreshStampLayout(sTypeStr);
        }else{
            stampCountView.setText(RootActivityImpl.stampCount.getCountText());
        }

        int stampTotal = RootActivityImpl.stampData.getStampTotal();
        int shownCount = RootActivityImpl.stampCard.getUnreadCount();

        // 開始位置から total枚数までアニメーションありで drawStamp を呼ぶ
        int startIndex = isHidden ? 0 : shownCount;
        for(int i=startIndex;i<stampTotal;i++){
            if (i<slotCount){
                // The old views are removed first so that drawStamp's new views are the only ones
                // holding this slot's tags.
                removeStampView(i);
                drawStamp(i,true);
            }else{
                break;
            }
        }
        // 未読がある場合はイベントを通知する
        if(stampTotal != shownCount) {
            trackEvent(screenName, "unread_stamp_update");
        }

    }

    // スタンプ画像の取得完了時のコールバック

    @Override
    public void onBitmapLoaded(Bitmap image, String imgUrl) {
        // "maintenance" is treated as a signal rather than an image. It is only logged, and no
        // slot is updated.
        if(imgUrl.equals("maintenance")){
            act.logAction(screenName,"maintenance",null);
            return;
        }

        Bitmap bmp;
        // A failed load shows stamp_normal but is not cached, so the next drawStamp looks the
        // stamp up in the cache again.
        if(image == null){
            // 読み込みエラーの場合はデフォルト画像を表示
            bmp = BitmapFactory.decodeResource(resources,R.drawable.stamp_normal);
        }else{
            bmp = image;
            // StampPlus, QRスタンプ以外はすべてビーコン画像としてキャッシュする

            if(imgUrl.equals("StampPlus") || imgUrl.startsWith("qr,") || imgUrl.startsWith("QR")){
                 StampImageCache.put(getActivity(),imgUrl,bmp);
            }else{
                StampImageCache.put(getActivity(),"beacon."+imgUrl,bmp);
            }
        }

        // スタンプ欄の大きさに合わせて stamp_normal 基準で縮小する
        if(act.getScale() != 1 || imageScale != 1){
            Bitmap bmp1 = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
            bmp = BitmapUtils.scaleBitmap(
                    bmp, bmp1.getWidth()*act.getScale()*imageScale, bmp1.getHeight()*act.getScale()*imageScale);
        }
        // The raw tag is passed on, not the cache key, because updateStampImage adds "beacon."
        // itself when it matches slots.
        updateStampImage(bmp, imgUrl);
    }

    /**
     * Activity紐づけ・ImageLoader初期化
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName = "StampFragment";
        // The activity and resources are cached here. Every drawing method depends on them, so
        // they must be set before run() posts any UI work.
        act =(RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        requester = new ImageLoader(getActivity());
        requester.setListener(this);
        // The loading state stays on until the UI work posted by run() clears it.
        act.setLoading(true);
    }

    /**
     * フラグメントViewを生成する
     * 2度目以降の呼び出しの場合はキャッシュしたルートレイアウトを親Viewから取り外して再利用する
     * 初回のみ fragment_stamp XMLを Inflaterから取得する
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view outlives view recreation. It must be detached from its old parent before
        // it is returned, because a view can have only one parent.
        if(rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();

            if(parent != null){
                parent.removeView(rootView);
            }
        }else{
            rootView =(RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_stamp,null);
            rootView.setBackgroundResource(R.drawable.base_wood_bg);
            // The grid is set up only on the first inflate. Later returns keep the grid state from
            // the previous display.
            initGrid();
        }
        // Every view creation starts a new thread. Slots that are already drawn are skipped in
        // run(), so repeated starts do not duplicate stamps.
        new Thread(this).start();

        return rootView;
    }

    /**
     * 一時停止時にスタンプ画面表示中フラグをOFFに戻す
     */
    @Override
    public void onPause() {
        super.onPause();
        if(act != null) {
            // Clearing the flag on pause and setting it in onResume keeps it true only while this
            // screen is in the foreground.
            act.stampVisible = false;
        }
    }

    /**
     * フラグメント再表示時にアクティビティ状態をリフレッシュし、ナビゲーション・フッターを更新する
     */
    @Override
    public void onResume() {
        super.onResume();
        if(act != null) {
            act.refreshState();
            act.stampVisible = true;
            // Tab 2 and the navigation button indexes 0 and 2 are passed to the activity as they
            // are.
            act.activeTab = 2;

            if(act.navigationFragment != null) {
                act.navigationFragment.updateLeftButton(0);
                act.navigationFragment.bindLeftClick(0);
                act.navigationFragment.updateRightButton(2);
                act.navigationFragment.bindRightClick(2);
            }

            if(act.footerFragment != null) {
                act.footerFragment.clearSelection();
                act.setFooterVisible(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is reset on every start, and nothing in this class sets it to true.
        started = false;
    }

    /**
     * 別Thread内で少し待ってから、メインスレッドでUI更新（スタンプカード描画・スタンプ描画）を行う
     */
    @Override
    public void run() {
        try {
            // If the sleep is interrupted, the outer catch skips posting, so that pass builds
            // nothing and does not clear loading.
            Thread.sleep(400);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {

                    // 構築済みの場合はスタンプタイプの変化を確認し、未構築の場合は構築する
                    if (explainView != null && frameImage != null) {

                        // スタンプタイプが変わっていればレイアウトを切り替えてスタンプViewを削除する
                        if (!isCurrentStampType()) {
                            // The field is updated here because refreshStampLayout does not set
                            // it. Without this, the next isCurrentStampType check would keep
                            // reporting a change.
                            stampType = RootActivityImpl.stampCard.getStampType();
                            removeStampViews();
                            refreshStampLayout(RootActivityImpl.stampCard.getStampType());

                        } else {
                            explainView.setText(RootActivityImpl.stampData.getExplainText(
                                    RootActivityImpl.stampCard.getStampType()));
                        }
                        // The count is refreshed on every pass, whether or not the layout was
                        // switched.
                        stampCountView.setText(RootActivityImpl.stampCount.getCountText());
                    }else{
                        buildStampPanel();
                    }

                    act.setLoading(false);

                    // 画面表示をトラッキングする
                    if(getActivity() != null && getActivity().getString(R.string.ga_stamp) != null){
                        String ga = getActivity().getString(R.string.ga_stamp);
                        act.trackScreen(ga);
                    }

                    int stampTotal = RootActivityImpl.stampData.getStampTotal();
                    int shownCount = RootActivityImpl.stampCard.getUnreadCount();

                    // A slot that already has a view is skipped, so a second display draws only
                    // missing slots. For example, with slotCount 25 and unread count 10, empty
                    // slots 10–24 animate and slots 0–9 do not.
                    for(int i=0;i<stampTotal;i++){
                        ImageView m3 = (ImageView) rootView.findViewWithTag("STAMP_"+String.valueOf(i));
                        if(m3 == null) {
                            if (i<slotCount){
                                // The last slot always animates when it is drawn, so the
                                // "complete_stamp" event can fire even for a read card.
                                if(i == slotCount-1 || i >= shownCount){
                                    // 最後のスロットまたは未読スタンプはアニメーションあり
                                    drawStamp(i,true);
                                }else{
                                    // 既読のスタンプなのでアニメーションなし
                                    drawStamp(i,false);
                                }
                            }else{
                                break;
                            }
                        }else{
                            continue;
                        }
                    }

                    if(stampTotal != shownCount){
                        trackEvent(screenName, "unread_stamp_update");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 表示中のスタンプタイプが現在のスタンプタイプと一致するかをチェック
     *
     * @return true  = 表示中タイプが現在のスタンプタイプと一致
     * @return false = 一致しない、またはいずれかが未設定（レイアウト切り替えが必要）
     */
    public boolean isCurrentStampType(){
        // A missing or empty type on either side counts as a mismatch, which makes run() switch
        // the layout and clear the stamp views.
        if(stampType == null || stampType.length() ==0 ||
                RootActivityImpl.stampCard.getStampType() == null || RootActivityImpl.stampCard.getStampType().length() ==0){
            return false;
        }
        return this.stampType.equals(RootActivityImpl.stampCard.getStampType()) ? true : false;
    }
}
