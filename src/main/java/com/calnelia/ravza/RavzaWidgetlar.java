/*
 * Renders the app's home-screen widgets. Each widget is an AppWidgetProvider subclass of RwTaban
 * that paints its content onto a bitmap canvas and hands that bitmap to the launcher through
 * RemoteViews. On an update or refresh broadcast, RwTaban.cizHepsi draws every placed instance of
 * the calling subclass, building one view per size the launcher reports. It then schedules the
 * next redraw at the time the subclass's sonraki returns. A subclass supplies its default size,
 * tap route, description and its ciz drawing, which reads the cached summary JSON, prayer times
 * and preferences through RavzaW. Cell taps either open the app at the widget's route or come back
 * as RW_DOKUN broadcasts, which update local state, redraw that instance and queue a debounced
 * background send.
 */
package com.calnelia.ravza;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextPaint;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the widget provider list and the shared translation rows for the widgets. All members are
 * static and are set up once, in the static block, when the class is first initialized.
 *
 * Ana ekran widget'ları; çizim yardımcıları {@link RavzaW} içinde.
 * Ana ekran widget'ları: her biri bir Bitmap üzerine çizilir ve RemoteViews ile
 * gösterilir. Tıklamalar uygulamayı widget'ın yoluna açar.
 */
public final class RavzaWidgetlar {

    /** Tüm widget sağlayıcıları. */
    static final Class<?>[] HEPSI = {
            VakitWidget.class,
            Halka.class, Tesbihat.class, Ayet.class,
            Hicri.class, Hedefler.class, Oruc.class,
            Serit.class, Kampanya.class, Kible.class,
            Adim.class, Cuma.class, Hatim.class, Esma.class,
            Namazlar.class, Ezan.class, Ezkar.class,
            Yuzuk.class, DiniGun.class, KabeCanli.class
    };

    /**
     * Çeviri dizilerindeki dil sırası.
     * The order of these codes must match the order of the values passed to m() for every key,
     * because L() picks a value by its position here.
     */
    private static final String D[] = {
            "tr","en","ar","de","fr","it","nl","ru","ku","ja","zh"
    };
    /**
     * Translation table keyed by text id; each value array holds one string per language, in the
     * same positions as D. It is filled only by m() in the static block and read only through L().
     */
    private static final Map<String, String[]> M = new HashMap<String, String[]>();
    /**
     * Widget içeriğinin kenar boşluğu.
     * Horizontal padding shared by every widget in this file.
     * Non-final. It is assigned 14f as the last step of the static block, after all rows are
     * added.
     */
    static float pad;

    static {
        // Each row passes the key, then eleven values in the order tr, en, ar, de, fr, it, nl, ru,
        // ku, ja, zh. A row with fewer values would make L() throw for the later languages. Rows
        // carrying %d, %s or %.1f must be read through the formatting overload L(key, args).
        m("kaldi","kaldı","left","متبقٍ","übrig","restant","mancano","resterend","осталось","maye","あと","剩余");
        m("kilinabilir","Namaz kılınabilir","Prayer can be performed","يمكن أداء الصلاة","Gebet möglich","Prière possible","Si può pregare","Gebed mogelijk","Можно совершать намаз","Nimêj dikare were kirin","礼拝できます","可以礼拜");
        m("kerahat","Kerahat","Makruh time","وقت الكراهة","Makruh-Zeit","Temps makruh","Tempo makruh","Makruh-tijd","Время макрух","Kerahet","マクルーフの時間","Makruh 时间");
        m("dk_kisa","dk","min","د","Min","min","min","min","мин","deq","分","分钟");
        m("gun_kaldi","%d gün kaldı","%d days left","بعد %d يومًا","noch %d Tage","dans %d jours","tra %d giorni","nog %d dagen","через %d дн.","%d roj mane","あと%d日","还有%d天");
        m("bu_gece","Bu gece","Tonight","الليلة","Heute Nacht","Ce soir","Stanotte","Vannacht","Сегодня ночью","Îşev","今夜","今夜");
        m("aksam_baslar","akşam başlar","begins at sunset","تبدأ مساءً","beginnt am Abend","commence au coucher","inizia al tramonto","begint bij zonsondergang","начинается вечером","êvarê dest pê dike","日没から","日落开始");
        m("kabe_canli","Kâbe Canlı","Kaaba Live","الكعبة مباشر","Kaaba live","Kaaba en direct","Kaaba in diretta","Kaaba live","Кааба онлайн","Kabe zindî","カアバ生中継","克尔白直播");
        m("mekke_saati","Mekke saati","Makkah time","توقيت مكة","Uhrzeit Mekka","Heure de La Mecque","Ora della Mecca","Tijd in Mekka","Время в Мекке","Dema Mekkeyê","マッカの時刻","麦加时间");
        m("izle","İzlemek için dokunun","Tap to watch","المس للمشاهدة","Zum Ansehen tippen","Touchez pour regarder","Tocca per guardare","Tik om te kijken","Нажмите, чтобы смотреть","Ji bo temaşe bitikîne","タップして視聴","点击观看");
        m("dini_gunler","Dinî Günler","Holy Days","الأيام المباركة","Heilige Tage","Jours bénis","Giorni santi","Heilige dagen","Святые дни","Rojên pîroz","聖なる日","宗教节日");
        m("sonraki","Sonra","Next","التالي","Danach","Ensuite","Poi","Daarna","Далее","Paşê","次","接下来");
        m("saat_n","%d sa","%d h","%d س","%d Std","%d h","%d h","%d u","%d ч","%d st","%d時間","%d小时");
        m("kilit_kanal","Kilit ekranı vakit","Lock screen prayer time","وقت الصلاة على شاشة القفل","Gebetszeit auf Sperrbildschirm","Prière sur l'écran verrouillé","Preghiera sulla schermata di blocco","Gebedstijd op vergrendelscherm","Время намаза на экране блокировки","Dema nimêjê li ekrana kilîtê","ロック画面の礼拝時刻","锁屏礼拜时间");
        m("kilit_kanal_ac","Sıradaki vakit ve geri sayım, sessiz","Next prayer and countdown, silent","الصلاة التالية والعد التنازلي، صامت","Nächstes Gebet und Countdown, lautlos","Prochaine prière et compte à rebours, silencieux","Prossima preghiera e conto alla rovescia, silenzioso","Volgend gebed en aftellen, stil","Следующий намаз и отсчёт, без звука","Nimêja bê û jimartin, bêdeng","次の礼拝とカウントダウン（無音）","下一次礼拜与倒计时（静音）");
        m("kilit_kalan","kaldı","left","متبقٍ","verbleibend","restant","rimanenti","resterend","осталось","maye","残り","剩余");
        m("kilit_kerahat_alt","Bu vakitte namaz kılınmaz","Prayer is not performed now","لا تُصلّى الصلاة في هذا الوقت","Jetzt wird nicht gebetet","On ne prie pas maintenant","Ora non si prega","Nu wordt niet gebeden","Сейчас намаз не совершается","Niha nimêj nayê kirin","今は礼拝を行いません","此时不礼拜");
        m("kilit_gizle","Bugün gizle","Hide today","إخفاء اليوم","Heute ausblenden","Masquer aujourd'hui","Nascondi oggi","Vandaag verbergen","Скрыть сегодня","Îro veşêre","今日は非表示","今天隐藏");
        m("once_metin","%d dk sonra ezan okunacak","Adhan in %d min","الأذان بعد %d دقيقة","Adhan in %d Min.","Adhan dans %d min","Adhan tra %d min","Adhan over %d min","Азан через %d мин","Ezan piştî %d deqe","あと%d分でアザーン","%d 分钟后宣礼");
        m("sessiz_baslik","Namaz vakti: telefon titreşimde","Prayer time: phone on vibrate","وقت الصلاة: الهاتف على الاهتزاز","Gebetszeit: Telefon auf Vibration","Heure de prière : téléphone en vibreur","Ora della preghiera: telefono in vibrazione","Gebedstijd: telefoon op trillen","Время намаза: телефон на вибрации","Dema nimêjê: telefon li ser lerzînê","礼拝時間：マナーモード","礼拜时间：手机已震动");
        m("sessiz_metin","%s'de sesli moda döner","Back to sound at %s","يعود الصوت عند %s","Ton wieder um %s","Son rétabli à %s","Suono di nuovo alle %s","Geluid terug om %s","Звук вернётся в %s","Deng di %s de vedigere","%sに音が戻ります","%s 恢复声音");
        m("sessiz_ac","Sesi şimdi aç","Turn sound on now","شغّل الصوت الآن","Ton jetzt an","Activer le son","Attiva suono ora","Geluid nu aan","Включить звук","Niha deng veke","今すぐ音を戻す","立即开启声音");
        m("zikir","Zikir","Dhikr","الذكر","Dhikr","Dhikr","Dhikr","Dhikr","Зикр","Zikir","ズィクル","赞念");
        m("kible","Kıble","Qibla","القبلة","Qibla","Qibla","Qibla","Qibla","Кибла","Qible","キブラ","朝向");
        m("kabe","Kâbe","Kaaba","الكعبة","Kaaba","Kaaba","Kaaba","Kaäba","Кааба","Kabe","カアバ","天房");
        m("adim","Adım","Steps","الخطوات","Schritte","Pas","Passi","Stappen","Шаги","Gav","歩数","步数");
        m("cuma","Cuma","Friday","الجمعة","Freitag","Vendredi","Venerdì","Vrijdag","Пятница","În","金曜日","主麻日");
        m("hatim","Hatmim","My Khatm","ختمتي","Mein Khatm","Mon khatm","Il mio khatm","Mijn khatm","Мой хатм","Xetma min","私のハトム","我的通读");
        m("esma","Esmâ","Divine Name","اسم الله","Gottesname","Nom divin","Nome divino","Naam van Allah","Имя Аллаха","Navê Xwedê","御名","尊名");
        m("gunun_ismi","Günün ismi","Name of the day","اسم اليوم","Name des Tages","Nom du jour","Nome del giorno","Naam van de dag","Имя дня","Navê rojê","今日の御名","今日尊名");
        m("namazlarim","Namazlarım","My prayers","صلواتي","Meine Gebete","Mes prières","Le mie preghiere","Mijn gebeden","Мои намазы","Nimêjên min","私の礼拝","我的礼拜");
        m("ezan","Ezan","Adhan","الأذان","Adhan","Adhan","Adhan","Adhan","Азан","Ezan","アザーン","宣礼");
        m("ezkar","Sabah · Akşam Ezkârı","Morning · Evening Adhkar","أذكار الصباح والمساء","Morgen- & Abend-Adhkar","Adhkar du matin et du soir","Adhkar mattina e sera","Ochtend- & avond-adhkar","Утренние и вечерние азкары","Ezkarên sibê û êvarê","朝夕のアズカール","早晚记念");
        m("ayet","Günün Âyeti","Verse of the Day","آية اليوم","Vers des Tages","Verset du jour","Versetto del giorno","Vers van de dag","Аят дня","Ayeta rojê","今日の一節","今日经文");
        m("hadis","Günün Hadisi","Hadith of the Day","حديث اليوم","Hadith des Tages","Hadith du jour","Hadith del giorno","Hadith van de dag","Хадис дня","Hedîsa rojê","今日のハディース","今日圣训");
        m("hicri","Hicrî","Hijri","هجري","Hidschri","Hégire","Egira","Hidjri","Хиджри","Koçî","ヒジュラ暦","伊历");
        m("bugun","Bugün","Today","اليوم","Heute","Aujourd'hui","Oggi","Vandaag","Сегодня","Îro","今日","今天");
        m("oruc","Oruç vakti","Fasting times","أوقات الصيام","Fastenzeiten","Horaires du jeûne","Orari del digiuno","Vastentijden","Время поста","Demên rojiyê","断食時間","斋戒时间");
        m("ramazan_gun","Ramazan · %d. gün","Ramadan · day %d","رمضان · اليوم %d","Ramadan · Tag %d","Ramadan · jour %d","Ramadan · giorno %d","Ramadan · dag %d","Рамадан · день %d","Remezan · roja %d","ラマダン %d日目","斋月第%d天");
        m("iftara","İftara","To iftar","حتى الإفطار","Bis Iftar","Jusqu'à l'iftar","All'iftar","Tot iftar","До ифтара","Heta fitarê","イフタールまで","距开斋");
        m("imsaka","İmsaka","To imsak","حتى الإمساك","Bis Imsak","Jusqu'à l'imsak","All'imsak","Tot imsak","До имсака","Heta imsakê","イムサークまで","距封斋");
        m("iftar","İftar","Iftar","الإفطار","Iftar","Iftar","Iftar","Iftar","Ифтар","Fitar","イフタール","开斋");
        m("kampanya","Kampanya Zikirmatiği","Campaign Counter","عدّاد الحملة","Kampagnenzähler","Compteur de campagne","Contatore campagna","Campagneteller","Счётчик кампании","Jimêrka kampanyayê","キャンペーン数珠","活动计数");
        m("bugunku_hedef","Bugünkü hedefim %d","Today's goal %d","هدفي اليوم %d","Heutiges Ziel %d","Objectif du jour %d","Obiettivo di oggi %d","Doel vandaag %d","Цель на сегодня %d","Armanca îro %d","今日の目標 %d","今日目标 %d");
        m("ummet","Ümmetin toplamı","Ummah total","مجموع الأمة","Umma gesamt","Total de l'Oumma","Totale Umma","Totaal oemma","Всего у уммы","Giştiya ummetê","ウンマ合計","全体总计");
        m("lig_yazilir","kampanyaya ve lige yazılır","counts for campaign & league","تُحتسب في الحملة والدوري","zählt für Kampagne & Liga","compte pour campagne et ligue","conta per campagna e lega","telt voor campagne en competitie","в кампанию и лигу","ji bo kampanya û lîgê","キャンペーンとリーグに加算","计入活动和联赛");
        m("giris","Ravza'yı açıp giriş yapın","Open Ravza and sign in","افتح روضة وسجّل الدخول","Ravza öffnen und anmelden","Ouvrez Ravza et connectez-vous","Apri Ravza e accedi","Open Ravza en log in","Откройте Ravza и войдите","Ravza veke û têkeve","Ravzaを開いてログイン","打开Ravza并登录");
        m("dokun_isaretle","Dokun, kıldım işaretle","Tap to mark as prayed","اضغط لتسجيل الصلاة","Tippen = gebetet","Touchez : prière faite","Tocca: preghiera fatta","Tik: gebeden","Нажмите: совершено","Bitikîne: min kir","タップで記録","点击标记已礼");
        m("seri","%d gün seri","%d-day streak","سلسلة %d يومًا","%d Tage in Folge","Série de %d jours","Serie di %d giorni","%d dagen op rij","Серия %d дн.","%d roj li pey hev","%d日連続","连续%d天");
        m("cuma_namazina","Cuma namazına","To Friday prayer","حتى صلاة الجمعة","Bis zum Freitagsgebet","Jusqu'à la prière du vendredi","Alla preghiera del venerdì","Tot het vrijdaggebed","До пятничного намаза","Heta nimêja înê","金曜礼拝まで","距主麻礼拜");
        m("gun_n","%d gün","%d days","%d يوم","%d Tage","%d jours","%d giorni","%d dagen","%d дн.","%d roj","%d日","%d天");
        m("bugun_cuma","Bugün Cuma","Today is Friday","اليوم الجمعة","Heute ist Freitag","C'est vendredi","Oggi è venerdì","Vandaag is het vrijdag","Сегодня пятница","Îro în e","今日は金曜日","今天是主麻日");
        m("cuma_sunnet","Kehf · Salâvat · Gusül","Al-Kahf · Salawat · Ghusl","الكهف · الصلاة على النبي · الغسل","Al-Kahf · Salawat · Ghusl","Al-Kahf · Salawat · Ghusl","Al-Kahf · Salawat · Ghusl","Al-Kahf · Salawat · Ghusl","Аль-Кахф · Салават · Гусль","Kehf · Selawat · Xusl","カフフ章・サラワート・グスル","山洞章 · 赞圣 · 大净");
        m("cuma_hatirlat","Cuma sünnetleri","Friday sunnahs","سنن الجمعة","Sunna des Freitags","Sunnas du vendredi","Sunna del venerdì","Soenna's van vrijdag","Сунны пятницы","Sunnetên înê","金曜日のスンナ","主麻圣行");
        m("hatme_kaldi","Hatme %d cüz kaldı","%d juz to go","بقي %d جزءًا","Noch %d Dschuz","Encore %d juz","Mancano %d juz","Nog %d juz","Осталось %d джузов","%d cuz mane","残り%dジュズ","还剩%d卷");
        m("sayfa","Sayfa %d","Page %d","صفحة %d","Seite %d","Page %d","Pagina %d","Pagina %d","Стр. %d","Rûpel %d","%dページ","第%d页");
        m("hatim_yok","Hatim başlat","Start a khatm","ابدأ ختمة","Khatm beginnen","Commencer un khatm","Inizia un khatm","Begin een khatm","Начать хатм","Xetmê dest pê bike","ハトムを始める","开始通读");
        m("kez","%d kez","%d times","%d مرة","%d-mal","%d fois","%d volte","%d keer","%d раз","%d caran","%d回","%d遍");
        m("sabah","Sabah","Morning","الصباح","Morgen","Matin","Mattina","Ochtend","Утро","Sibê","朝","早");
        m("aksam","Akşam","Evening","المساء","Abend","Soir","Sera","Avond","Вечер","Êvar","夕","晚");
        m("okundu","✓ okundu","✓ done","✓ تمت","✓ erledigt","✓ fait","✓ fatto","✓ klaar","✓ прочитано","✓ xwendî","✓ 完了","✓ 已读");
        m("sirada","sırada","pending","قادمة","offen","à faire","da fare","open","ожидает","li bendê","未","待读");
        m("dinle","Dokun, dinle","Tap to listen","اضغط للاستماع","Tippen zum Hören","Touchez pour écouter","Tocca per ascoltare","Tik om te luisteren","Нажмите, чтобы слушать","Bitikîne, guhdarî bike","タップで再生","点击收听");
        m("adim_birim","adım","steps","خطوة","Schritte","pas","passi","stappen","шагов","gav","歩","步");
        m("adim_bos","Bugün henüz adım yok","No steps yet today","لا خطوات بعد اليوم","Heute noch keine Schritte","Aucun pas aujourd'hui","Nessun passo oggi","Nog geen stappen vandaag","Сегодня шагов пока нет","Îro hîn gav tune","今日はまだ歩数なし","今天还没有步数");
        m("izin","Dokun, izin ver","Tap to allow","اضغط للسماح","Tippen zum Erlauben","Touchez pour autoriser","Tocca per consentire","Tik om toe te staan","Нажмите, чтобы разрешить","Bitikîne, destûr bide","タップして許可","点击授权");
        m("sensor_yok","Bu cihazda adım sensörü yok","No step sensor on this device","لا يوجد مستشعر خطوات","Kein Schrittsensor","Pas de capteur de pas","Nessun sensore di passi","Geen stappensensor","Нет датчика шагов","Sensora gavan tune","歩数センサーなし","无计步传感器");
        m("konum_yok","Konum için Ravza'yı açın","Open Ravza for location","افتح روضة لتحديد الموقع","Ravza für Standort öffnen","Ouvrez Ravza pour la position","Apri Ravza per la posizione","Open Ravza voor locatie","Откройте Ravza для геолокации","Ji bo cih Ravza veke","位置情報はRavzaで","打开Ravza获取位置");
        m("kuzeyden","kuzeyden","from north","من الشمال","von Nord","depuis le nord","da nord","vanaf noord","от севера","ji bakur","北から","自正北");
        m("namaz","Namaz","Prayer","الصلاة","Gebet","Prière","Preghiera","Gebed","Намаз","Nimêj","礼拝","礼拜");
        m("ezkar_k","Ezkâr","Adhkar","الأذكار","Adhkar","Adhkar","Adhkar","Adhkar","Азкары","Ezkar","アズカール","记念");
        m("hedeflerim","Hedeflerim","My goals","أهدافي","Meine Ziele","Mes objectifs","I miei obiettivi","Mijn doelen","Мои цели","Armancên min","私の目標","我的目标");
        m("kaldi_gun","%d gün kaldı","%d days left","بعد %d يومًا","noch %d Tage","dans %d jours","tra %d giorni","nog %d dagen","через %d дн.","%d roj mane","あと%d日","还有%d天");
        m("dokun_say","Dokun, say","Tap to count","اضغط للعد","Tippen zum Zählen","Touchez pour compter","Tocca per contare","Tik om te tellen","Нажмите для счёта","Bitikîne, bijmêre","タップでカウント","点击计数");
        m("zikirmatik","Zikirmatik","Tasbih","المسبحة","Tasbih","Tasbih","Tasbih","Tasbih","Тасбих","Tesbîh","タスビーフ","赞念");
        m("tesbihat","Namaz tesbihatı","Post-prayer tasbih","تسبيحات بعد الصلاة","Tasbih nach dem Gebet","Tasbih après la prière","Tasbih dopo la preghiera","Tasbih na het gebed","Тасбих после намаза","Tesbîhata nimêjê","礼拝後のタスビーフ","礼拜后赞念");
        m("tamam","Allah kabul etsin","May Allah accept it","تقبّل الله","Möge Allah es annehmen","Qu'Allah l'accepte","Che Allah lo accetti","Moge Allah het aanvaarden","Да примет Аллах","Xwedê qebûl bike","アッラーが受け入れますように","愿安拉接受");
        m("km","%.1f km","%.1f km","%.1f كم","%.1f km","%.1f km","%.1f km","%.1f km","%.1f км","%.1f km","%.1f km","%.1f公里");
        m("vakit","Vakit","Prayer time","الوقت","Gebetszeit","Heure de prière","Orario","Gebedstijd","Время","Dem","礼拝時刻","礼拜时间");
        m("yuzuk","Akıllı Yüzük","Smart Ring","الخاتم الذكي","Smart Ring","Bague connectée","Anello smart","Slimme ring","Умное кольцо","Gustîlka zîrek","スマートリング","智能戒指");
        m("y_bagli","Bağlı","Connected","متصل","Verbunden","Connectée","Connesso","Verbonden","Подключено","Girêdayî","接続中","已连接");
        m("y_baglaniyor","Bağlanıyor…","Connecting…","جارٍ الاتصال…","Verbinde…","Connexion…","Connessione…","Verbinden…","Подключение…","Tê girêdan…","接続しています…","正在连接…");
        m("y_kopuk","Bağlı değil","Not connected","غير متصل","Nicht verbunden","Non connectée","Non connesso","Niet verbonden","Не подключено","Ne girêdayî","未接続","未连接");
        m("y_yok","Yüzük eşleştir","Pair a ring","اربط خاتمًا","Ring koppeln","Associer une bague","Associa un anello","Ring koppelen","Подключить кольцо","Gustîlkê girê bide","リングをペアリング","配对戒指");
        m("y_yok_ac","Dokun, cihaz merkezini aç","Tap to open Device Center","اضغط لفتح مركز الأجهزة","Tippen: Gerätezentrum","Touchez : centre des appareils","Tocca: centro dispositivi","Tik: apparaatcentrum","Нажмите: центр устройств","Bitikîne: navenda cîhazan","タップしてデバイスセンター","点击打开设备中心");
        m("y_bugun","Yüzükten bugün","From ring today","من الخاتم اليوم","Heute vom Ring","De la bague aujourd'hui","Dall'anello oggi","Vandaag via ring","С кольца сегодня","Îro ji gustîlkê","今日のリング","今日戒指计数");
        m("y_pil","Pil","Battery","البطارية","Akku","Batterie","Batteria","Batterij","Батарея","Pîl","電池","电量");
        m("y_esit_an","Son eşitleme %s","Last sync %s","آخر مزامنة %s","Zuletzt synchr. %s","Dernière synchro %s","Ultima sincr. %s","Laatst gesynct %s","Синхр. %s","Hevdemiya dawî %s","最終同期 %s","上次同步 %s");
        m("y_esitle","Eşitle","Sync","مزامنة","Sync","Synchro","Sincronizza","Sync","Синхр.","Hevdem bike","同期","同步");
        m("y_son","Son: %s","Last: %s","آخر: %s","Zuletzt: %s","Dernier : %s","Ultimo: %s","Laatst: %s","Посл.: %s","Dawî: %s","最終 %s","最近 %s");
        m("ravza", "Ravza", "Ravza", "روضة", "Ravza", "Ravza", "Ravza", "Ravza", "Ravza", "Ravza", "Ravza", "Ravza");
        pad = 14f;
    }

    // Yardımcılar -----------------------------------------------
    // Widget bu genişliğin altındaysa tesbihat başlığı yerine kısa "zikirmatik" başlığı kullanılır.
    private static final float MIN_DOKUNMATIK_G = 200f;

    /**
     * Holder of static helpers and nested provider classes only, so it is never instantiated.
     */
    private RavzaWidgetlar() {}

    // Anahtarın geçerli dildeki karşılığı; dil listede yoksa İngilizce, anahtar yoksa anahtarın kendisi.
    static String L(String key) {
        // A key with no row falls back to the key string itself, so a misspelled key shows up as
        // raw text on the widget instead of crashing the draw.
        String[] values = M.get(key);
        if (values == null) return key;
        // Language code as reported by RavzaW.dil(). It is matched by exact string equality
        // against D, so a code with a region suffix would not match and would get English.
        String lang = RavzaW.dil();
        // Linear search over the 11 codes. For "de" the loop stops at index 3, so L("kaldi")
        // returns "übrig".
        for (int i = 0; i < D.length; i++) {
            if (D[i].equals(lang)) return values[i];
        }
        // Index 1 is the English column. A language such as "pt", which is not in D, therefore
        // gets the English text.
        return values[1];
    }

    static String L(String key, Object... args) {
        // Formats the looked-up pattern with the device's default locale. In Turkish,
        // L("gun_kaldi", 3) becomes "3 gün kaldı". With L("km", 6.0) the decimal separator follows
        // that locale. A missing key formats the key string itself.
        return String.format(Locale.getDefault(), L(key), args);
    }

    private static void m(String key, String... values) {
        // A later m() call with the same key replaces the earlier row, because HashMap.put
        // overwrites.
        M.put(key, values);
    }

    // Hicri ayın adı: Türkçede Türkçe tablodan, Arapçada Arapça adıyla, diğer dillerde İngilizce adıyla.
    static String hicriAy(Context c, JSONObject hijri) {
        try {
            // The month object may be absent. Each branch below checks month for null and falls
            // back to the empty string.
            JSONObject month = hijri.optJSONObject("month");
            int ayNo = month != null ? month.optInt("number", 0) : 0;
            String dil = RavzaW.dil();
            // Turkish uses the fixed table VakitWidget.HICRI_TR, indexed from zero. Month number 9
            // reads HICRI_TR[8]. A number outside 1..12 falls through to the API's English name.
            if ("tr".equals(dil) && ayNo >= 1 && ayNo <= 12) return VakitWidget.HICRI_TR[ayNo - 1];
            if ("ar".equals(dil) && month != null) return month.optString("ar", "");
            return month != null ? month.optString("en", "") : "";
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * Draws the sign-in prompt centred at height cy. Widgets that need a signed-in summary call
     * this instead of their normal content.
     */
    static void misafir(RavzaW.WidgetCanvas w, float cy) {
        TextPaint p = RavzaW.yazi(11f, RavzaW.KREM_S, RavzaW.SANS);
        p.setTextAlign(Paint.Align.CENTER);
        // sigdir shortens the text to the inner width (canvas width minus pad on both sides), so
        // long translations never run past the widget edge.
        w.cv.drawText(RavzaW.sigdir(L("giris"), p, w.w - pad * 2), w.w / 2f, cy, p);
    }

    static void ortaYazi(RavzaW.WidgetCanvas w, String s, float y, TextPaint p) {
        p.setTextAlign(Paint.Align.CENTER);
        // Sets the alignment on the caller's paint before drawing. The x position w.w/2 only
        // centres the text because of that CENTER alignment, and the change stays on the paint
        // after the call.
        w.cv.drawText(RavzaW.sigdir(s, p, w.w - pad * 2), w.w / 2f, y, p);
    }

    static long pazaraKadar(int i) {
        return i;
    }

    // TESBİHAT — sıra Sübhânallâh → Elhamdülillâh → Allâhü Ekber (33 · 33 · 34);
    // her 100 sayımda bir tur tamamlanır ve yeniden Sübhânallâh'a dönülür.
    public static class Tesbihat extends RwTaban {
        static final String[] AR = {"\u0633\u064f\u0628\u0652\u062d\u064e\u0627\u0646\u064e \u0627\u0644\u0644\u0651\u0670\u0647\u0650",
                "\u0627\u064e\u0644\u0652\u062d\u064e\u0645\u0652\u062f\u064f \u0644\u0650\u0644\u0651\u0670\u0647\u0650",
                "\u0627\u064e\u0644\u0644\u0651\u0670\u0647\u064f \u0623\u064e\u0643\u0652\u0628\u064e\u0631\u064f"};
        static final String[] TR = {"Sübhânallâh", "Elhamdülillâh", "Allâhü Ekber"};
        static final String[] EN = {"Subhanallah", "Alhamdulillah", "Allahu Akbar"};
        /**
         * Identifiers sent to zikirDokun for each phrase, in the same 0..2 order as AR, TR, EN and
         * HEDEF.
         */
        static final String[] ID = {"subhanallah", "elhamdulillah", "allahuekber"};
        /**
         * Per-phrase goals that add up to 100, which is why ciz and dokun split the running total
         * with % 100 at boundaries 33 and 66.
         */
        static final int[] HEDEF = {33, 33, 34};

        /**
         * The running tasbih count comes from RavzaW.sayac under the key "tesbihat". ciz and dokun
         * both derive the current phrase from this value.
         */
        static int toplam(Context c) { return RavzaW.sayac(c, "tesbihat"); }

        @Override String aciklama(Context c) { return RavzaWidgetlar.L("tesbihat"); }
        @Override int[] boyut() { return new int[]{150, 150}; }
        @Override String yol() { return "/tesbih"; }
        // Alt bant dokunmatik.
        @Override boolean altDokunmatik() { return true; }

        @Override
        void ciz(Context c, RavzaW.WidgetCanvas w, RemoteViews rv, int boy, JSONObject v) {
            // Worked split: adet = 145 gives dongu = 1 finished round, r = 45, phrase index 1 and
            // kalan = 12.
            int adet = toplam(c);
            int dongu = adet / 100;
            int r = adet % 100;
            // An exact multiple of 100 that is above zero counts as a just-finished round. 200
            // shows the completion text, while 0 shows the first phrase with 0 said.
            boolean tamam = adet > 0 && r == 0;
            // Boundaries at 33 and 66: r = 0..32 is phrase 0, 33..65 is phrase 1, and 66..99 is
            // phrase 2, which allows the 34 counts of HEDEF[2].
            int tesbih = r < 33 ? 0 : (r < 66 ? 1 : 2);
            int kalan = tesbih == 0 ? r : (tesbih == 1 ? r - 33 : r - 66);

            // Below 200 px of width the shorter "zikirmatik" title is used. The right side of the
            // header shows the finished-round count once at least one round is done.
            RavzaW.ust(w, L(w.w < MIN_DOKUNMATIK_G ? "zikirmatik" : "tesbihat"),
                dongu > 0 ? "× " + dongu : "33·33·34", pad);

            // Completion state shows the blessing and the 33·33·34 pattern in place of a phrase
            // and its count.
            if (tamam) {
                TextPaint a = RavzaW.altinYazi(17f, RavzaW.SERIF, 84 - 30, 84);
                ortaYazi(w, L("tamam"), 74, a);
                ortaYazi(w, "33 · 33 · 34", 94, RavzaW.yazi(11f, RavzaW.KREM_S, RavzaW.SANS));
            } else {
                // Arabic size is capped at 24 and scales at 15% of the width, so a 120 px widget
                // gets 18. The two trailing numbers are the gradient's vertical band.
                TextPaint ar = RavzaW.altinYazi(Math.min(24f, w.w * 0.15f), RavzaW.ARAP, 68 - 34, 68);
                ortaYazi(w, AR[tesbih], 60, ar);
                // Latin transliteration is Turkish only when RavzaW.tr() holds. Every other
                // language gets the English spelling.
                ortaYazi(w, RavzaW.tr() ? TR[tesbih] : EN[tesbih], 76,
                    RavzaW.yazi(10f, RavzaW.KREM_S, RavzaW.SANS));

                TextPaint sayi = RavzaW.yazi(Math.min(38f, w.h * 0.24f), RavzaW.KREM, RavzaW.SANS_B);
                sayi.setTextAlign(Paint.Align.CENTER);
                String s = String.valueOf(kalan);
                float yy = 76 + sayi.getTextSize() * 1.05f;
                w.cv.drawText(s, w.w / 2f, yy, sayi);
                Paint hedef = RavzaW.yazi(11f, RavzaW.KREM_S, RavzaW.SANS);
                hedef.setTextAlign(Paint.Align.LEFT);
                // The goal label starts 4 px right of the centred number's right edge, found from
                // half its measured width.
                w.cv.drawText("/ " + HEDEF[tesbih],
                    w.w / 2f + sayi.measureText(s) / 2f + 4, yy, hedef);
            }

            // Üç tesbih için durum işareti; tamamlanan ve başlanan altın, şimdiki biraz büyük, kalanlar sönük.
            float y = w.h - 26;
            // Three dots spaced 22 px apart, centred on the middle one at x0 + 22.
            float x0 = w.w / 2f - 22;
            for (int i = 0; i < 3; i++) {
                Paint d = new Paint(Paint.ANTI_ALIAS_FLAG);
                // A dot is gold when the round is complete, when its phrase is already past, or
                // when it is the current phrase and at least one count has been made. The current
                // dot also grows from 4.5 to 5.5.
                if (tamam || i < tesbih || (i == tesbih && kalan > 0)) {
                    d.setShader(new RadialGradient(x0 + i * 22 - 1.5f, y - 1.5f, 6,
                        new int[]{-3121, RavzaW.ALTIN, -7706078}, null, Shader.TileMode.CLAMP));
                } else {
                    d.setColor(RavzaW.KREM_SS);
                }
                w.cv.drawCircle(x0 + i * 22, y, i == tesbih && !tamam ? 5.5f : 4.5f, d);
            }
            // Dokunma ipucu
            Paint ip = RavzaW.yazi(9.5f, RavzaW.KREM_S, RavzaW.SANS);
            ip.setTextAlign(Paint.Align.CENTER);
            w.cv.drawText(L("dokun_say"), w.w / 2f, w.h - 9, ip);
        }

        @Override
        boolean dokun(Context c, int genislik, int yukseklik) {
            // Recomputes the phrase from the stored count instead of the drawn state, so the tap
            // is credited to the phrase the count is in now.
            int r = toplam(c) % 100;
            int t = r < 33 ? 0 : (r < 66 ? 1 : 2);
            // Always returns true, so the base receiver redraws this widget and schedules the
            // debounced send after every tap.
            RavzaW.zikirDokun(c, "tesbihat", ID[t], TR[t], null);
            return true;
        }
    }

    // EZAN VAKTİ — sıradaki vakte kalan süre halkası
    public static class Halka extends RwTaban {
        @Override String aciklama(Context c) { return L("vakit"); }
        @Override int[] boyut() { return new int[]{150, 150}; }
        @Override String yol() { return "/ezan-vakti"; }

        @Override
        long sonraki(Context c) {
            // Only t[1] is used here: the time, in milliseconds, that RavzaW.siradaki returns for
            // the upcoming prayer.
            long[] t = RavzaW.siradaki(RavzaW.vakitler(c));
            // Redraws at the earliest of the base schedule, two seconds after the next prayer
            // starts, or 15 minutes from now. The 2 s margin lets the redraw land after the
            // boundary, so the ring resets to the new period.
            return Math.min(super.sonraki(c), Math.min(t[1] + 2000, System.currentTimeMillis() + 15 * 60000L));
        }

        @Override
        void ciz(Context c, RavzaW.WidgetCanvas w, RemoteViews rv, int boy, JSONObject v) {
            String[] vakitler = RavzaW.vakitler(c);
            long[] t = RavzaW.siradaki(vakitler);
            int sira = (int) t[0];
            float oran = 0;
            // Fraction of the current period already elapsed: (now − start) / (end − start). With
            // start 12:00, end 15:00 and now 13:30, it gives 0.5. Math.max(1, …) keeps a
            // zero-length period from dividing by zero, and a non-positive start leaves the ring
            // empty.
            if (t[2] > 0) oran = (float) (System.currentTimeMillis() - t[2]) / Math.max(1, t[1] - t[2]);

            float cw = w.w, ch = w.h;
            // The ring is centred 6 px below the middle, with a radius of 36% of the shorter side.
            // A 150×150 canvas gives cy = 81 and r = 54.
            float cy = ch / 2f + 6, r = Math.min(cw, ch) * 0.36f;

            RavzaW.ust(w, "", "", pad);
            RavzaW.halka(w, cw / 2f, cy, r, 8f, oran, RavzaW.KREM_SS, RavzaW.PETROL, RavzaW.ALTIN_P);

            // Halka üzerinde eşit aralıklı beş nokta
            Paint n = new Paint(Paint.ANTI_ALIAS_FLAG);
            n.setColor(RavzaW.ALTIN);
            for (int i = 0; i < 5; i++) {
                // Five marks start at −90°, the top of the ring, and step 72° clockwise.
                double ang = -Math.PI / 2 + i * (2 * Math.PI) / 5;
                w.cv.drawCircle(cw / 2f + r * (float) Math.cos(ang), cy + r * (float) Math.sin(ang), 2.2f, n);
            }

            TextPaint kz = RavzaW.yazi(14f, RavzaW.ALTIN, RavzaW.SERIF);
            // The prayer name sits above centre and its clock time below. The live countdown set
            // up by sayac sits between them.
            ortaYazi(w, RavzaW.vakitAd(c, sira), cy - r * 0.32f, kz);
            TextPaint sa = RavzaW.yazi(10.5f, RavzaW.KREM_S, RavzaW.SANS);
            ortaYazi(w, "" + vakitler[sira], cy + r * 0.52f, sa);
            // The countdown is centred (orta = true), so the x argument does not move it. Only the
            // y offset and text size apply.
            sayac(w, rv, t[1], cw / 2f, cy - r * 0.2f, 19f, true);
        }
    }

    // AYET / HADİS — ayetin meali yoksa hadis gösterilir
    public static class Ayet extends RwTaban {
        @Override String aciklama(Context c) { return L("ayet"); }
        @Override int[] boyut() { return new int[]{300, 150}; }
        @Override String yol() { return "/kuran"; }

        @Override
        void ciz(Context c, RavzaW.WidgetCanvas w, RemoteViews rv, int boy, JSONObject v) {
            JSONObject a = v.optJSONObject("ayet");
            // Falls back to the hadith when there is no verse object or its translation is empty.
            // If the hadith is also missing, only the header is drawn.
            boolean hadis = a == null || a.optString("meal", "").isEmpty();
            JSONObject h = v.optJSONObject("hadis");
            // Date in the device locale, day and full month name, shown at the right of the
            // header.
            String tarih = new SimpleDateFormat("d MMMM", Locale.getDefault()).format(Calendar.getInstance().getTime());
            RavzaW.ust(w, L(hadis ? "hadis" : "ayet"), tarih, pad);
            float gen = w.w - pad * 2;

            if (!hadis) {
                TextPaint ar = RavzaW.altinYazi(19f, RavzaW.ARAP, 34, 94);
                // paragraf returns the height it used, so y becomes the line just below the Arabic
                // text, at most two lines, plus a 6 px gap.
                float y = 34 + RavzaW.paragraf(w, a.optString("ar"), ar, pad, 34, gen, 2,
                    Layout.Alignment.ALIGN_CENTER, 13f) + 6;
                Paint inc = new Paint(Paint.ANTI_ALIAS_FLAG);
                inc.setShader(new LinearGradient(w.w / 2f - 70, 0, w.w / 2f + 70, 0,
                    new int[]{14729322, RavzaW.ALTIN, 14729322}, null, Shader.TileMode.CLAMP));
                w.cv.drawRect(w.w / 2f - 70, y, w.w / 2f + 70, y + .8f, inc);
                y += 7;
                TextPaint me = RavzaW.yazi(12.5f, RavzaW.KREM, RavzaW.SERIF);
                me.setTextSkewX(-0.12f);
                // The number of translation lines is whatever fits in the space left, at 15 px per
                // line, keeping 22 px for the source line. It is at least one, even on very short
                // widgets.
                int satir = Math.max(1, (int) ((w.h - y - 22) / 15));
                y += RavzaW.paragraf(w, "“" + a.optString("meal") + "”", me, pad, y, gen, satir,
                    Layout.Alignment.ALIGN_CENTER, 9.5f);
                TextPaint ks = RavzaW.yazi(9.5f, RavzaW.ALTIN, RavzaW.SANS_B);
                ks.setLetterSpacing(0.06f);
                // The source line follows the text but is clamped to 10 px above the bottom edge,
                // so it stays visible when the text runs long.
                ortaYazi(w, a.optString("kaynak").toUpperCase(Locale.getDefault()),
                    Math.min(w.h - 10, y + 13), ks);
            } else if (h != null) {
                TextPaint me = RavzaW.yazi(12.5f, RavzaW.KREM, RavzaW.SERIF);
                // The hadith text may take up to five lines, starting at y = 38. Its source is
                // placed 18 px below, clamped the same way as the verse source.
                float y = 34 + RavzaW.paragraf(w, "“" + h.optString("metin") + "”", me,
                    pad, 38, gen, 5, Layout.Alignment.ALIGN_CENTER, 9.5f);
                TextPaint ks = RavzaW.yazi(9.5f, RavzaW.ALTIN, RavzaW.SANS_B);
                ortaYazi(w, h.optString("kaynak"), Math.min(w.h - 10, y + 18), ks);
            }
        }
    }

    // HİCRİ TAKVİM — yaklaşan mübarek gün bandıyla
    public static class Hicri extends RwTaban {
        @Override String aciklama(Context c) { return L("hicri"); }
        @Override int[] boyut() { return new int[]{150, 150}; }
        @Override String yol() { return "/takvim"; }

        @Override
        void ciz(Context c, RavzaW.WidgetCanvas w, RemoteViews rv, int boy, JSONObject v) {
            // The Hijri date comes from the cached prayer-time JSON, not from the summary passed
            // in as v. Missing levels leave gun and yil empty.
            JSONObject hd = RavzaW.vakitJson(c).optJSONObject("date");
            JSONObject hijri = hd != null ? hd.optJSONObject("hijri") : null;
            String gun = hijri != null ? hijri.optString("day", "") : "";
            String yil = hijri != null ? hijri.optString("year", "") : "";
            RavzaW.ust(w, L("hicri"), yil, pad);

            JSONObject gelecek = v.optJSONObject("mubarek");
            // A holy-day band is shown only when the summary carries a "mubarek" object with a
            // non-empty name.
            boolean mubarek = gelecek != null && !gelecek.optString("ad").isEmpty();

            // When the band is shown, the content area ends 52 px from the bottom instead of 10.
            // The day number then sits at 48% of the remaining height: for h = 150, alt = 98 and
            // yo ≈ 62.6.
            float alt = mubarek ? w.h - 52 : w.h - 10;
            float yo = 30 + (alt - 30) * .48f;
            TextPaint g1 = RavzaW.altinYazi(Math.min(52f, w.h * 0.32f), RavzaW.SERIF, yo - 46, yo);
            ortaYazi(w, gun.isEmpty() ? "—" : gun, yo, g1);
            TextPaint ar = RavzaW.yazi(15f, RavzaW.ALTIN, RavzaW.ARAP);
            // Gün sayısının altında Arapça ay adı, en altta ay adı ve miladi tarih.
            String hicriAdAr = "";
            // This chain throws when hijri or its month is null. The catch leaves the Arabic month
            // name empty instead of aborting the draw.
            try { hicriAdAr = hijri.optJSONObject("month").optString("ar", ""); } catch (Throwable ignored) {}
            ortaYazi(w, hicriAdAr, yo + 19, ar);
            TextPaint mi = RavzaW.yazi(9.5f, RavzaW.KREM_S, RavzaW.SANS);
            String milady = new SimpleDateFormat("d MMMM EEEE", Locale.getDefault())
                .format(Calendar.getInstance().getTime());
            // hicriAy gets an empty object when hijri is null, so it returns "" and only the
            // Gregorian date follows the separator.
            ortaYazi(w, hicriAy(c, hijri != null ? hijri : new JSONObject()) + " · " + milady, yo + 33, mi);

            if (mubarek) {
                RectF bant = new RectF(pad - 2, w.h - 44, w.w - pad + 2, w.h - 10);
                Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
                bg.setColor(534823018);
                w.cv.drawRoundRect(bant, 14, 14, bg);
                Paint bd = new Paint(Paint.ANTI_ALIAS_FLAG);
                bd.setStyle(Paint.Style.STROKE);
                bd.setStrokeWidth(.8f);
                bd.setColor(1507901546);
                w.cv.drawRoundRect(bant, 14, 14, bd);
                TextPaint ke = RavzaW.yazi(9.5f, RavzaW.KREM, RavzaW.SANS);
                ortaYazi(w, gelecek.optString("ad"), bant.top + 13, ke);
                // The band's second line shows "today" when the day count is 0, otherwise "N days
                // left" through the formatted kaldi_gun row.
                int kalan = gelecek.optInt("kalan_gun", 0);
                TextPaint ki = RavzaW.yazi(12f, RavzaW.ALTIN_P, RavzaW.SANS_B);
                ortaYazi(w, kalan == 0 ? L("bugun") :
                    L("kaldi_gun", kalan), bant.top + 27, ki);
            }
        }
    }

    // HEDEFLERİM — üç halka
    public static class Hedefler extends RwTaban {
        @Override String aciklama(Context c) { return L("hedeflerim"); }
        @Override int[] boyut() { return new int[]{150, 150}; }
        @Override String yol() { return "/amel-defterim"; }

        @Override
        void ciz(Context c, RavzaW.WidgetCanvas w, RemoteViews rv, int boy, JSONObject v) {
            RavzaW.ust(w, L("bugun"), L("hedeflerim"), pad);
            // Without a signed-in summary, only the header and the sign-in prompt are drawn.
            if (!v.optBoolean("giris", false)) { misafir(w, w.h / 2f + 6); return; }

            String[] vakitler = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
            int k = 0;
            // Counts how many of the five daily prayers kildiMi reports as done. The same name is
            // passed twice, as it is in Namazlar.
            for (String s : vakitler) {
                if (RavzaW.kildiMi(c, v, s, s)) k++;
            }
            int zikir = v.optJSONObject("hedef") != null
                ? v.optJSONObject("hedef").optInt("zikir_bugun", 0) : 0;
            // Adds taps still waiting in the local send queue, so the ring moves right after a tap
            // instead of after the next sync.
            zikir += RavzaW.bekleyen(c);
            int hedef = v.optJSONObject("hedef") != null
                ? Math.max(1, v.optJSONObject("hedef").optInt("zikir_hedef", 1000)) : 1000;
            JSONObject ez = v.optJSONObject("ezkar");
            int ez2 = 0;
            if (ez != null) {
                if (ez.optJSONObject("sabah") != null && ez.optJSONObject("sabah").optBoolean("tamam")) ez2++;
                if (ez.optJSONObject("aksam") != null && ez.optJSONObject("aksam").optBoolean("tamam")) ez2++;
            }

            float cw = w.w, ch = w.h;
            // The radius is the smaller of 34% of the width and 46% of the height left after 30 px
            // above and 26 px below. A 150×150 canvas gives r ≈ 43.2 and a centre at y ≈ 77.2.
            float r = Math.min(cw * 0.34f, (ch - 30 - 26) * 0.46f);
            float cx = cw / 2f, cy = 30 + r + 4;
            // Each ring fills to a 0..1 fraction. The dhikr ring is capped at 1, so 1500 of 1000
            // still draws a full ring while the label can show 150%.
            float p1 = k / 5f, p2 = Math.min(1f, (float) zikir / hedef), p3 = ez2 / 2f;
            // Dıştan içe: namaz, zikir ve ezkar halkaları
            RavzaW.halka(w, cx, cy, r, 7.5f, p1, 652263530, RavzaW.ALTIN, RavzaW.ALTIN_P);
            RavzaW.halka(w, cx, cy, r - 10.5f, 7.5f, p2, 774677675, RavzaW.PETROL, -10694442);
            RavzaW.halka(w, cx, cy, r - 21, 7.5f, p3, 620031196, -1450816, RavzaW.KREM);

            float sy = w.h - 10;
            float sw = (w.w - pad * 2) / 3f;
            String[] yaz = {L("namaz") + " " + k + "/5",
                L("zikir") + " " + Math.min(999, zikir * 100 / hedef) + "%",
                L("ezkar_k") + " " + ez2 + "/2"};
            int[] ren = {RavzaW.ALTIN, RavzaW.PETROL, RavzaW.KREM};
            for (int i = 0; i < 3; i++) {
                TextPaint t = RavzaW.yazi(9f, ren[i], RavzaW.SANS_B);
                t.setTextAlign(Paint.Align.CENTER);
                // The width is split into three equal columns, one label centred in each. With pad
                // 14 and w = 150, each column is about 40.7 px wide.
                w.cv.drawText(RavzaW.sigdir(yaz[i], t, sw - 2),
                    pad + i * sw + sw / 2f, sy, t);
            }
        }
    }

    // ---------------------------------------------------------------
    // ORUÇ — imsak/iftar arası güneş yayı + geri sayım
    // ---------------------------------------------------------------
    public static class Oruc extends RwTaban {
        @Override String yol() { return "/ramazan"; }
        @Override String aciklama(Context c) { return RavzaWidgetlar.L("oruc"); }
        @Override int[] boyut() { return new int[]{300, 120}; }

        @Override
        void ciz(Context c, RavzaW.WidgetCanvas wc, RemoteViews rv, int id, JSONObject ozet) {
            String[] v = RavzaW.vakitler(c);
            // Index 0 of the prayer-time array is treated as imsak and index 4 as iftar. saatMs
            // turns those clock strings into today's timestamps.
            long imsak = RavzaW.saatMs(v[0], 0);
            long iftar = RavzaW.saatMs(v[4], 0);
            long simdi = System.currentTimeMillis();
            // Fasting runs from imsak, inclusive, to iftar, exclusive.
            boolean oructa = simdi >= imsak && simdi < iftar;
            // oruçtayken iftara, değilse (bugünün ya da yarının) imsakına sayılır
            long hedef = oructa ? iftar : simdi < imsak ? imsak : RavzaW.saatMs(v[0], 1);
            // hicri tarih: ramazan ayında başlıkta gün numarası
            JSONObject hicri = null;
            try {
                // Any missing level throws here and leaves hicri null. The next block then keeps
                // ay at 0, so the plain title is used.
                hicri = RavzaW.vakitJson(c).optJSONObject("date").optJSONObject("hijri");
            } catch (Throwable ignored) {}
            int ay = 0;
            int gun;
            try {
                // If the month parses but the day does not, ay keeps its value and gun falls to 0.
                // In Ramadan (month 9) that would show day 0.
                ay = hicri.optJSONObject("month").optInt("number");
                gun = Integer.parseInt(hicri.optString("day"));
            } catch (Throwable e) {
                gun = 0;
            }
            // Month 9 switches the title to "Ramadan · day N".
            RavzaW.ust(wc, ay == 9 ? RavzaWidgetlar.L("ramazan_gun", gun) : RavzaWidgetlar.L("oruc"), "", pad);
            Paint etiket = RavzaW.yazi(10f, RavzaW.KREM_S, RavzaW.SANS);
            Paint saat = RavzaW.yazi(Math.min(22f, wc.h * 0.2f), RavzaW.KREM, RavzaW.SANS_B);
            float sy = wc.h * 0.62f + 8;
            // sol: imsak
            etiket.setTextAlign(Paint.Align.LEFT);
            saat.setTextAlign(Paint.Align.LEFT);
            wc.cv.drawText(RavzaW.vakitAd(c, 0), pad, sy - saat.getTextSize() - 2, etiket);
            wc.cv.drawText(v[0], pad, sy, saat);
            // sağ: iftar
            etiket.setTextAlign(Paint.Align.RIGHT);
            saat.setTextAlign(Paint.Align.RIGHT);
            wc.cv.drawText(RavzaWidgetlar.L("iftar"), wc.w - pad, sy - saat.getTextSize() - 2, etiket);
            wc.cv.drawText(v[4], wc.w - pad, sy, saat);
            // iki saat arasında kesikli yay
            float x1 = pad + saat.measureText("00:00") + 14;
            float x2 = wc.w - pad - saat.measureText("00:00") - 14;
            float yayY = wc.h * 0.62f;
            Path yay = new Path();
            yay.moveTo(x1, yayY);
            // The control point rises above y = 34 by 55% of the drop to the arc ends. For h =
            // 120, the ends are at y ≈ 74.4 and the control point at ≈ 11.8, so the curve peaks
            // near y ≈ 43.
            yay.quadTo((x1 + x2) / 2f, 34 - (yayY - 34) * 0.55f, x2, yayY);
            Paint kesikli = new Paint(Paint.ANTI_ALIAS_FLAG);
            kesikli.setStyle(Paint.Style.STROKE);
            kesikli.setStrokeWidth(1.3f);
            kesikli.setColor(0x2EF4ECDC);
            kesikli.setPathEffect(new DashPathEffect(new float[]{3f, 4f}, 0f));
            wc.cv.drawPath(yay, kesikli);
            // yayın geçen kısmı
            float ilerleme;
            if (oructa) {
                // Fraction of the fast that has passed. With imsak 05:00, iftar 19:00 and now
                // 12:00, it gives 0.5. Math.max(1L, …) guards equal times.
                ilerleme = (float) (simdi - imsak) / Math.max(1L, iftar - imsak);
            } else {
                // Outside fasting hours the sun rests at the start before imsak, or at the end
                // after iftar.
                ilerleme = simdi < imsak ? 0 : 1;
            }
            PathMeasure olcu = new PathMeasure(yay, false);
            Path dolu = new Path();
            // Extracts the arc from its start to the progress point as a separate path, so only
            // the passed part is drawn solid over the dashed full arc.
            olcu.getSegment(0f, olcu.getLength() * ilerleme, dolu, true);
            Paint doluP = new Paint(Paint.ANTI_ALIAS_FLAG);
            doluP.setStyle(Paint.Style.STROKE);
            doluP.setStrokeWidth(2.6f);
            doluP.setStrokeCap(Paint.Cap.ROUND);
            doluP.setColor(RavzaW.ALTIN);
            wc.cv.drawPath(dolu, doluP);
            // yay üzerindeki güneş (hale + çekirdek)
            float[] konum = new float[2];
            // The sun's position is the point on the arc at that same length, so it always sits at
            // the tip of the solid part.
            olcu.getPosTan(olcu.getLength() * ilerleme, konum, null);
            Paint hale = new Paint(Paint.ANTI_ALIAS_FLAG);
            hale.setColor(0xAAE0C06A);
            hale.setMaskFilter(new BlurMaskFilter(9f, BlurMaskFilter.Blur.NORMAL));
            wc.cv.drawCircle(konum[0], konum[1], 9f, hale);
            Paint gunes = new Paint(Paint.ANTI_ALIAS_FLAG);
            gunes.setColor(RavzaW.ALTIN_A);
            wc.cv.drawCircle(konum[0], konum[1], 5.5f, gunes);
            // alt: "iftara / imsaka" + geri sayım
            Paint alt = RavzaW.yazi(9.5f, RavzaW.KREM_S, RavzaW.SANS);
            alt.setTextAlign(Paint.Align.CENTER);
            wc.cv.drawText(RavzaWidgetlar.L(oructa ? "iftara" : "imsaka"), wc.w / 2f, yayY + 10, alt);
            // Counts down to hedef: iftar while fasting, otherwise the next imsak, which is
            // tomorrow's once today's iftar has passed.
            RwTaban.sayac(wc, rv, hedef, 0f, yayY + 12, 17f, true);
        }

        @Override long sonraki(Context c) {
            // Refreshes at least every 15 minutes, so the arc and the iftar/imsak switch stay
            // current between countdown ticks.
            return Math.min(super.sonraki(c), System.currentTimeMillis() + 900000L);
        }
    }

    // ---------------------------------------------------------------
    // KAMPANYA — günlük hedef sayacı
    // ---------------------------------------------------------------
    public static class Kampanya extends RwTaban {
        @Override String yol() { return "/kampanya"; }
        @Override String aciklama(Context c) { return RavzaWidgetlar.L("kampanya"); }
        @Override int[] boyut() { return new int[]{300, 150}; }

        @Override
        void ciz(Context c, RavzaW.WidgetCanvas wc, RemoteViews rv, int id, JSONObject ozet) {
            JSONObject k = ozet.optJSONObject("kampanya");
            // Local counter used as today's figure when signed out. Signed in, the server figure
            // plus unsent taps is used instead.
            int ben = RavzaW.sayac(c, "kampanya");
            // The daily goal defaults to 100 when there is no campaign object or no field. It is
            // shown in the header even on the signed-out path.
            int target = k != null ? k.optInt("gunluk_hedef", 100) : 100;
            RavzaW.ust(wc, RavzaWidgetlar.L("kampanya"), RavzaWidgetlar.L("bugunku_hedef", target), pad);
            // No campaign in the summary: header only, plus the sign-in prompt.
            if (k == null) { misafir(wc, wc.h / 2f); return; }
            // başlık + arapça
            TextPaint bas = RavzaW.yazi(10f, RavzaW.KREM_S, RavzaW.SANS);
            wc.cv.drawText(RavzaW.sigdir(k.optString("baslik"), bas, wc.w * 0.5f),
                    pad, 22 + 14, bas);
            TextPaint ar = RavzaW.altinYazi(Math.min(24f, wc.h * 0.17f), RavzaW.ARAP, 32, 62);
            ar.setTextAlign(Paint.Align.RIGHT);
            wc.cv.drawText(RavzaW.sigdir(k.optString("arapca"), ar, wc.w * 0.55f),
                    wc.w - pad, 22 + 36, ar);
            // büyük sayaç hesabı
            int kb = 0;
            try {
                // Reads the locally accumulated, not-yet-reflected taps stored as JSON per
                // campaign id under "kamp_birikim". A negative delta is treated as 0, and any
                // parse error leaves kb at 0.
                JSONObject bh = new JSONObject(RavzaW.p(c).getString("kamp_birikim", "{}"));
                JSONObject b = bh.optJSONObject(k.optString("id"));
                kb = b != null ? Math.max(0, b.optInt("delta", 0)) : 0;
            } catch (Throwable ignored) {}
            // Signed in, today's number is the server's benim_bugun plus the local delta kb.
            // Server 40 and kb 3 give 43.
            int bugun = ozet.optBoolean("giris", false)
                    ? k.optInt("benim_bugun", 0) + kb : ben;
            // büyük "bugün" sayısı (altın) + "/ hedef"
            Paint buyuk = RavzaW.altinYazi(Math.min(36f, wc.h * 0.26f), RavzaW.SANS_B, 70, 108);
            float by = 72 + buyuk.getTextSize() * 0.9f;
            wc.cv.drawText(String.valueOf(bugun), pad, by, buyuk);
            TextPaint hat = RavzaW.yazi(11.5f, RavzaW.KREM_S, RavzaW.SANS);
            float bx = pad + buyuk.measureText(String.valueOf(bugun)) + 6;
            wc.cv.drawText(RavzaW.sigdir("/ " + target + " · " + k.optString("okunus"),
                    hat, wc.w * 0.55f), bx, by, hat);
            // ilerleme çubuğu + özet satırı (ummet · hedef)
            float cz = by + 10, cx2 = wc.w - pad - 52;
            // The bar fills in proportion to today's count over the goal, capped at full. It stops
            // 52 px before the button area on the right.
            RavzaW.cubuk(wc, pad, cz, cx2 - pad,
                    Math.min(1f, (float) bugun / target), false);
            TextPaint us = RavzaW.yazi(9.5f, RavzaW.KREM_S, RavzaW.SANS);
            // The community total also gets the local delta added, so a tap shows in both lines at
            // once.
            long topU = k.optLong("toplam", 0) + kb, hd = k.optLong("hedef", 0);
            String ustr = RavzaWidgetlar.L("ummet") + " " + RavzaW.bin(topU) + " / " + RavzaW.bin(hd);
            wc.cv.drawText(RavzaW.sigdir(ustr, us, cx2 - pad), pad, cz + 19, us);
            // giriş uyarısı
            if (!ozet.optBoolean("giris", false)) {
                TextPaint wt = RavzaW.yazi(9f, RavzaW.ALTIN, RavzaW.SANS);
                wc.cv.drawText(RavzaW.sigdir(RavzaWidgetlar.L("giris"), wt, cx2 - pad), pad, Math.min(wc.h - 6, cz + 32), wt);
            }
            // yuvarlak altın buton (alt-sağ)
            float dcx = wc.w - pad - 22, dcy = wc.h - pad - 20;
            // The round button shows a check once today's count reaches the goal, and a plus
            // before that.
            RavzaW.altinDugme(wc, dcx, dcy, 21, bugun >= target ? "✓" : "+");
        }

        @Override boolean dokunmatikMi(JSONObject ozet) {
            // Cells become tap targets only when signed in and a campaign exists. Otherwise
            // gorunum makes every cell open the app.
            return ozet.optBoolean("giris", false) && ozet.optJSONObject("kampanya") != null;
        }

        @Override boolean altDokunmatik() { return true; }

        @Override boolean dokun(Context c, int ix, int iy) {
            // Reads the summary again at tap time instead of using the drawn one, and refuses the
            // tap when signed out or without a campaign. Returning false skips the redraw and the
            // send.
            JSONObject k = RavzaW.ozet(c).optJSONObject("kampanya");
            if (k == null || !RavzaW.ozet(c).optBoolean("giris", false)) return false;
            // The tap is recorded as "campaign:" plus the campaign id. The id is also passed on
            // its own as the last argument.
            RavzaW.zikirDokun(c, "kampanya", "campaign:" + k.optString("id"), k.optString("baslik"), k.optString("id"));
            return true;
        }
    }

    // ---------------------------------------------------------------
    // VAKİT ŞERİDİ — vakit halkası + kalan süre + sonraki vakit
    // ---------------------------------------------------------------
    public static class Serit extends RwTaban {
        @Override String yol() { return "/ezan-vakti"; }
        @Override String aciklama(Context c) { return RavzaWidgetlar.L("vakit"); }
        @Override int[] boyut() { return new int[]{300, 70}; }

        @Override
        void ciz(Context c, RavzaW.WidgetCanvas wc, RemoteViews rv, int id, JSONObject ozet) {
            String[] v = RavzaW.vakitler(c);
            long[] s = RavzaW.siradaki(v);
            int gi = (int) s[0];
            float ilerleme = 0;
            // Same elapsed-fraction formula as the Halka ring: (now − period start) / (period
            // length), left at 0 when no start is known.
            if (s[2] > 0) ilerleme = (float) (System.currentTimeMillis() - s[2]) / Math.max(1, s[1] - s[2]);
            // sol: ilerleme halkası
            float halkaÇap = Math.min(wc.h * 0.32f, 24);
            float cx = 12 + halkaÇap + 4, cy = wc.h / 2f;
            RavzaW.halka(wc, cx, cy, halkaÇap, 4.5f, ilerleme, RavzaW.KREM_SS, RavzaW.PETROL, RavzaW.ALTIN_P);
            TextPaint ko = RavzaW.yazi(9f, RavzaW.ALTIN, RavzaW.SANS_B);
            ko.setTextAlign(Paint.Align.CENTER);
            wc.cv.drawText(RavzaW.sigdir(RavzaW.vakitAd(c, gi), ko, halkaÇap * 1.7f), cx, cy + 3, ko);
            // orta: vakit + saat + kalan
            float mx = cx + halkaÇap + 14;
            TextPaint vb = RavzaW.yazi(Math.min(20f, wc.h * 0.3f), RavzaW.KREM, RavzaW.SANS_B);
            wc.cv.drawText(RavzaW.vakitAd(c, gi) + " " + v[gi], mx, cy - 1, vb);
            Paint ka = RavzaW.yazi(10f, RavzaW.KREM_S, RavzaW.SANS);
            wc.cv.drawText(c.getString(R.string.w_kalan) + ":", mx, cy + 14, ka);
            // The countdown starts just right of the "remaining:" label, found by measuring that
            // same label, and its size is 11.5.
            RwTaban.sayac(wc, rv, s[1], mx + ka.measureText(c.getString(R.string.w_kalan) + ":") + 4, cy + 3.5f, 11.5f, false);
            // sağ: sonraki vakit + saat
            int sn = gi == 5 ? 0 : gi == 0 ? 2 : gi + 1;
            Paint gk = RavzaW.yazi(9.5f, RavzaW.KREM_S, RavzaW.SANS);
            gk.setTextAlign(Paint.Align.RIGHT);
            Paint gv = RavzaW.yazi(13f, RavzaW.KREM, RavzaW.SANS_B);
            gv.setTextAlign(Paint.Align.RIGHT);
            wc.cv.drawText(RavzaW.vakitAd(c, sn), wc.w - pad, cy - 6, gk);
            wc.cv.drawText(v[sn], wc.w - pad, cy + 10, gv);
        }

        @Override long sonraki(Context c) {
            long[] s = RavzaW.siradaki(RavzaW.vakitler(c));
            // Redraws two seconds after the next prayer begins, but at most 15 minutes from now.
            // Unlike Halka, this does not consult the base schedule.
            return Math.min(s[1] + 2000, System.currentTimeMillis() + 900000L);
        }
    }

    // ---------------------------------------------------------------
    // KIBLE — pusula (kadran + ibre + Kabe simgesi)
    // ---------------------------------------------------------------
    public static class Kible extends RwTaban {
        @Override String yol() { return "/kible"; }
        @Override String aciklama(Context c) { return RavzaWidgetlar.L("kible"); }
        @Override int[] boyut() { return new int[]{150, 150}; }

        // [0]=kıble açısı [1]=Kabe uzaklığı (km)
        static double[] aciMesafe(double enlem, double boylam) {
            // Initial great-circle bearing from the given point to a fixed target point, plus the
            // great-circle distance between them. Both angles are converted to radians first.
            double lat = Math.toRadians(enlem), lng = Math.toRadians(boylam);
            // Fixed latitude and longitude of the target point, in degrees.
            double kLat = Math.toRadians(21.4225), kLng = Math.toRadians(39.8262);
            double dLng = kLng - lng;
            double y = Math.sin(dLng) * Math.cos(kLat);
            double x2 = Math.cos(lat) * Math.sin(kLat) - Math.sin(lat) * Math.cos(kLat) * Math.cos(dLng);
            // atan2 gives −180..180°, and adding 360 then taking % 360 maps it to 0..360 clockwise
            // from north. A point on the same meridian directly south of the target gets dLng = 0,
            // y = 0 and a bearing of 0°.
            double aci = (Math.toDegrees(Math.atan2(y, x2)) + 360) % 360;
            // Central angle by the spherical law of cosines. The clamp to [−1, 1] keeps acos from
            // returning NaN when rounding pushes the cosine just past 1 for nearby points.
            double kos = Math.acos(Math.max(-1, Math.min(1, Math.sin(lat) * Math.sin(kLat)
                    + Math.cos(lat) * Math.cos(kLat) * Math.cos(dLng))));
            // Multiplying by 6371, the mean Earth radius in km, turns the central angle into
            // kilometres.
            return new double[]{aci, 6371 * kos};
        }

        @Override
        void ciz(Context c, RavzaW.WidgetCanvas wc, RemoteViews rv, int id, JSONObject ozet) {
            // Coordinates are read as strings from the RavzaW.pv preferences. An empty value means
            // no location has been saved yet.
            String lat = RavzaW.pv(c).getString("lat", ""), lng = RavzaW.pv(c).getString("lng", "");
            RavzaW.ust(wc, RavzaWidgetlar.L("kible"), "", pad);
            if (lat.isEmpty() || lng.isEmpty()) {
                RavzaW.paragraf(wc, RavzaWidgetlar.L("konum_yok"), RavzaW.yazi(10.5f, RavzaW.KREM_S, RavzaW.SANS),
                        pad, wc.h / 2f - 8, wc.w - pad * 2, 3, Layout.Alignment.ALIGN_CENTER, 8);
                return;
            }
            // Double.parseDouble throws on a malformed string. The throw would end this draw, and
            // cizHepsi/cizBir catch it.
            double[] km = aciMesafe(Double.parseDouble(lat), Double.parseDouble(lng));
            float kibleAcisi = (float) km[0];
            double mesafe = km[1];
            float ustBosluk = 26; float altBilgi = 22;            // kutu başlığı · Kabe satırı
            // The dial is centred in the space between the 26 px header and the 22 px info line. A
            // 150×150 canvas gives cy = 77 and r = min(60, 48.96) = 48.96.
            float cx = wc.w / 2f, cy = ustBosluk + (wc.h - ustBosluk - altBilgi) / 2f;
            float r = Math.min(wc.w * 0.4f, (wc.h - ustBosluk - altBilgi) * 0.48f);
            Canvas can = wc.cv;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // kadran + çerçeve
            p.setColor(0x59050809); can.drawCircle(cx, cy, r, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.2f);
            p.setColor(0x73E0C06A); can.drawCircle(cx, cy, r, p);
            // 36 tik (10°'de bir); her 90°'de bir uzun tik
            for (int i = 0; i < 36; i++) {
                // Every ninth of 36 ticks, at 0°, 90°, 180° and 270°, is a longer, brighter major
                // tick.
                boolean ana = i % 9 == 0;
                p.setColor(ana ? 0x8CF4ECDC : 0x40F4ECDC); p.setStrokeWidth(ana ? 1.5f : 0.9f);
                // Each tick is drawn as a vertical line at the top of the dial on a canvas rotated
                // around the centre. save/restore undoes each rotation before the next.
                can.save(); can.rotate(i * 10f, cx, cy);
                can.drawLine(cx, cy - r + 2, cx, cy - r + (ana ? 8 : 5), p);
                can.restore();
            }
            // kuzey harfi
            Paint hg = RavzaW.yazi(9.5f, RavzaW.KREM, RavzaW.SANS_B); hg.setTextAlign(Paint.Align.CENTER);
            // North label: "K" in Turkish, an Arabic letter in Arabic, and "N" in every other
            // language.
            String y = RavzaW.tr() ? "K" : ("ar".equals(RavzaW.dil()) ? "ش" : "N");
            can.drawText(y, cx, cy - r + 19, hg);
            // ibre, kıble açısına döndürülmüş: parlayan altın gövde + gölge
            can.save(); can.rotate(kibleAcisi, cx, cy);
            Path bic = new Path();
            bic.moveTo(cx, cy - r + 12); bic.lineTo(cx + 6, cy); bic.lineTo(cx, cy - 4); bic.lineTo(cx - 6, cy); bic.close();
            Paint ig = new Paint(Paint.ANTI_ALIAS_FLAG);
            ig.setShader(new LinearGradient(cx, cy - r, cx, cy, RavzaW.ALTIN_A, RavzaW.ALTIN_K, Shader.TileMode.CLAMP));
            Paint gc = new Paint(Paint.ANTI_ALIAS_FLAG); gc.setColor(0x80E0C06A);
            gc.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
            // The blurred copy is drawn first, so the gradient body sits on top of its glow.
            can.drawPath(bic, gc); can.drawPath(bic, ig);
            // ibrenin kuyruğu
            Path gu = new Path();
            gu.moveTo(cx, cy + r - 14); gu.lineTo(cx + 4.5f, cy); gu.lineTo(cx - 4.5f, cy); gu.close();
            Paint gp = new Paint(Paint.ANTI_ALIAS_FLAG); gp.setColor(0x40F4ECDC); can.drawPath(gu, gp);
            // ibre ucunda Kabe simgesi
            float gy = cy - r + 4;
            // Counter-rotates around the needle tip by the same angle, so the icon drawn next
            // stays upright on screen while riding the tip.
            can.save(); can.rotate(-kibleAcisi, cx, gy);     // simge ekrana göre düz kalsın
            Paint gf = new Paint(Paint.ANTI_ALIAS_FLAG); gf.setColor(0xFF0B1511);
            RectF eb = new RectF(cx - 6, gy - 6, cx + 6, gy + 6);
            can.drawRoundRect(eb, 1.5f, 1.5f, gf);
            Paint gs = new Paint(Paint.ANTI_ALIAS_FLAG); gs.setColor(RavzaW.ALTIN);
            can.drawRect(cx - 6, gy - 2.5f, cx + 6, gy - 1.2f, gs);     // altın kuşak
            Paint ge = new Paint(Paint.ANTI_ALIAS_FLAG); ge.setStyle(Paint.Style.STROKE); ge.setStrokeWidth(1f); ge.setColor(RavzaW.ALTIN);
            can.drawRoundRect(eb, 1.5f, 1.5f, ge);
            can.restore();
            // Two restores match the two saves above: first the icon counter-rotation, then the
            // needle rotation.
            can.restore();
            // ortadaki altın göbek
            Paint gd = new Paint(Paint.ANTI_ALIAS_FLAG); gd.setColor(RavzaW.ALTIN);
            can.drawCircle(cx, cy, 3.8f, gd);
            // alt: Kabe · yön · mesafe
            TextPaint kb = RavzaW.yazi(10f, RavzaW.KREM_S, RavzaW.SANS); kb.setTextAlign(Paint.Align.CENTER);
            // Bearing to one decimal in the device locale, then the distance rounded to whole km.
            // 123.46° and 2345.6 km show as "123.5° · " followed by RavzaW.bin(2346) and "km".
            String kabeStr = RavzaWidgetlar.L("kabe") + " " + String.format(Locale.getDefault(), "%.1f°", kibleAcisi)
                    + " · " + RavzaW.bin(Math.round(mesafe)) + " km";
            can.drawText(RavzaW.sigdir(kabeStr, kb, wc.w - pad * 2), cx, wc.h - 9, kb);
        }
    }

    /** Günlük adım sayacı widget'ı. */
    public static class Adim extends RwTaban {
        /**
         * Below API 29 no runtime check is made. From 29 on, the ACTIVITY_RECOGNITION grant is
         * required.
         */
        static boolean izinVar(Context context) {
            // From API 29 step data needs the runtime permission.
            return Build.VERSION.SDK_INT < 29
                    || context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION)
                    == PackageManager.PERMISSION_GRANTED;
        }

        /** Sensör adımını sunucuya en çok 10 dakikada bir, değiştiyse gönderir. */
        static void senkron(Context context, int adim) {
            // Zero or negative counts, meaning no steps or an error code, are never sent.
            if (adim > 0) {
                SharedPreferences preferences = RavzaW.p(context);
                String gun = RavzaW.bugun();
                // Sends only when today's value differs from the last one sent, and either 10
                // minutes have passed since the last send or nothing has been sent today. Day one
                // therefore goes out at once, and later changes at most every 10 minutes.
                if (preferences.getInt("adim_gonder_" + gun, -1) != adim && (System.currentTimeMillis()
                        - preferences.getLong("adim_gonder_zaman", 0L) >= 600000L
                        || preferences.getInt("adim_gonder_" + gun, -1) < 0)) {
                    try {
                        JSONObject istek = new JSONObject();
                        istek.put("oturumId", "android-sensor-" + gun);
                        istek.put("oturumAdim", adim);
                        // The sent value and time are stored only when the HTTP call returns a
                        // non-null result, so a failed request is retried on a later draw. Any
                        // exception is swallowed.
                        if (RavzaW.http(RavzaW.SITE + "/api/adim/senkron", "POST", istek.toString())
                                != null) {
                            preferences.edit().putInt("adim_gonder_" + gun, adim)
                                    .putLong("adim_gonder_zaman", System.currentTimeMillis()).apply();
                        }
                    } catch (Throwable e) {}
                }
            }
        }

        /**
         * Adım sensöründen bugünkü adımı okur.
         * -2: izin yok, -1: sensör yok.
         */
        static int sensorAdim(Context context) {
            // Returns −2 without touching the sensor when the permission is missing. Callers treat
            // −2 and −1 as states, not counts.
            if (!izinVar(context)) {
                return -2;
            }
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor adimSensoru;
            if (sensorManager != null) {
                // The step counter is a running total since the last reboot, so a daily count
                // needs a stored base.
                adimSensoru = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            } else {
                adimSensoru = null;
            }
            if (adimSensoru == null) {
                return -1;
            }
            // Holds −1 until the listener writes the first reading. The array lets the anonymous
            // listener write a value the outer method reads.
            float[] deger = {-1.0F};
            CountDownLatch latch = new CountDownLatch(1);
            // Only the first event matters: it stores the cumulative value and releases the latch.
            // Later events just overwrite the value until the listener is removed.
            SensorEventListener dinleyici = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    deger[0] = event.values[0];
                    latch.countDown();
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            };
            // A dedicated looper thread receives the sensor callbacks, because this method blocks
            // its own thread on the latch while waiting.
            HandlerThread thread = new HandlerThread("rw_adim");
            thread.start();
            try {
                sensorManager.registerListener(dinleyici, adimSensoru, SensorManager.SENSOR_DELAY_NORMAL,
                        new Handler(thread.getLooper()));
                // Waits at most 2.5 s. The return value is ignored: on timeout deger stays −1 and
                // the cached count is used below.
                latch.await(2500L, TimeUnit.MILLISECONDS);
            } catch (Throwable e) {}
            try {
                sensorManager.unregisterListener(dinleyici);
            } catch (Throwable e) {}
            // The helper thread is stopped on every path after unregistering, so each call leaves
            // no thread behind.
            thread.quitSafely();
            SharedPreferences preferences = RavzaW.p(context);
            String gun = RavzaW.bugun();
            float ham = deger[0];
            // With no reading in time, returns the last count stored for today, or 0 if none.
            if (ham < 0.0F) {
                return preferences.getInt("adim_son_" + gun, 0);
            }
            long toplam = (long) ham;
            // Long.MIN_VALUE marks "no base stored for today yet". The stored raw value and its
            // day let the base carry across midnight.
            long taban = preferences.getLong("adim_taban_" + gun, Long.MIN_VALUE);
            String hamGun = preferences.getString("adim_ham_gun", "");
            long hamSon = preferences.getLong("adim_ham_son", -1L);
            // First reading of a new day: the base is the last raw value seen on a previous day,
            // so steps taken since then count today. Worked example: yesterday's last raw value
            // 10000 and today's raw value 10500 give a base of 10000 and 500 steps. Without a
            // usable previous value, the base is today's raw value and the count starts at 0.
            if (taban == Long.MIN_VALUE) {
                // Gün değiştiyse, önceki günün son ham değeri bugünün tabanı olur
                if (!hamGun.isEmpty() && !gun.equals(hamGun) && hamSon >= 0L && toplam >= hamSon) {
                    taban = hamSon;
                } else {
                    taban = toplam;
                }
            } else if (toplam < hamSon) {
                // Sayaç sıfırlandı (ör. yeniden başlatma): bugünkü sayımı koru
                taban = -preferences.getInt("adim_son_" + gun, 0);
            }
            // A counter reset is detected by the raw value falling below the last one seen. The
            // base then becomes minus today's stored count, so adim = raw + previous count: a
            // reset to 50 after 800 counted gives 850.
            preferences.edit().putLong("adim_taban_" + gun, taban).apply();
            // Clamped at zero, so a base above the raw value never shows negative steps.
            int adim = (int) Math.max(0L, toplam - taban);
            // Stores the raw value and its day for the next reset or day-change check, plus
            // today's count for the no-reading fallback.
            preferences.edit().putLong("adim_ham_son", toplam).putString("adim_ham_gun", gun)
                    .putInt("adim_son_" + gun, adim).apply();
            return adim;
        }

        @Override
        String aciklama(Context context) {
            return RavzaWidgetlar.L("adim");
        }

        @Override
        int[] boyut() {
            return new int[]{150, 150};
        }

        @Override
        void ciz(Context context, RavzaW.WidgetCanvas wc, RemoteViews views, int widgetId, JSONObject ozet) {
            RavzaW.ust(wc, RavzaWidgetlar.L("adim"), RavzaWidgetlar.L("bugun"), RavzaWidgetlar.pad);
            JSONObject adimVerisi = ozet.optJSONObject("adim");
            int sunucuAdim = adimVerisi != null ? adimVerisi.optInt("adim", 0) : 0;
            // Reading the sensor can block this draw for up to 2.5 s, as it waits on the latch in
            // sensorAdim.
            int sensorAdim = sensorAdim(context);
            // Positive sensor counts are pushed to the server only for signed-in users.
            if (sensorAdim > 0 && ozet.optBoolean("giris", false)) {
                senkron(context, sensorAdim);
            }
            // Shows the larger of the server and sensor counts. Error codes −1 and −2 count as 0
            // here.
            int adim = Math.max(sunucuAdim, Math.max(0, sensorAdim));
            // Without permission and with nothing from the server, only the "tap to allow" prompt
            // is shown.
            if (sensorAdim == -2 && adim == 0) {
                TextPaint izinYazi = RavzaW.yazi(11.0F, RavzaW.ALTIN, RavzaW.SANS_B);
                RavzaWidgetlar.ortaYazi(wc, RavzaWidgetlar.L("izin"), wc.h / 2.0F + 4.0F, izinYazi);
                return;
            }
            // Signed out with no sensor reading: nothing to show, so the sign-in prompt is drawn.
            if (!ozet.optBoolean("giris", false) && sensorAdim < 0) {
                RavzaWidgetlar.misafir(wc, wc.h / 2.0F + 6.0F);
                return;
            }
            // The goal defaults to 10000 and is at least 1, which the percentage and ring
            // divisions rely on.
            int hedef = adimVerisi != null ? Math.max(1, adimVerisi.optInt("hedef", 10000)) : 10000;
            // Converts steps at 0.75 m each: 8000 steps show as 6.0 km.
            double km = adim * 0.00075;
            int zikir = adimVerisi != null ? adimVerisi.optInt("zikir", 0) : 0;
            float yaricap = Math.min(wc.w * 0.3F, (wc.h - 60.0F) * 0.5F);
            float cx = wc.w / 2.0F;
            float cy = 2.0F + (30.0F + yaricap);
            RavzaW.halka(wc, cx, cy, yaricap, 7.0F, Math.min(1.0F, (float) adim / hedef), 774677675, RavzaW.PETROL,
                    RavzaW.ALTIN_P);
            TextPaint yuzdeYazi = RavzaW.yazi(12.0F, RavzaW.KREM, RavzaW.SANS_B);
            // The product is done in long, so large counts do not overflow before dividing. It is
            // capped at 100, so 12000 of 10000 shows "%100".
            RavzaWidgetlar.ortaYazi(wc, "%" + Math.min(100, (int) (100L * adim / hedef)), cy + 4.0F, yuzdeYazi);
            float yaziBoyu = Math.min(22.0F, wc.h * 0.15F);
            float halkaAlti = cy + yaricap;
            TextPaint sayiYazi = RavzaW.altinYazi(yaziBoyu, RavzaW.SANS_B, halkaAlti + 4.0F, 26.0F + halkaAlti);
            RavzaWidgetlar.ortaYazi(wc, RavzaW.bin(adim), 22.0F + halkaAlti, sayiYazi);
            TextPaint altYazi = RavzaW.yazi(9.5F, RavzaW.KREM_S, RavzaW.SANS);
            RavzaWidgetlar.ortaYazi(wc,
                    sensorAdim == -2 ? RavzaWidgetlar.L("izin")
                    : adim == 0 ? RavzaWidgetlar.L("adim_bos")
                    : RavzaWidgetlar.L("adim_birim") + " \u00b7 " + RavzaWidgetlar.L("km", km)
                    + (zikir > 0 ? " \u00b7 " + RavzaWidgetlar.L("zikir") + " " + RavzaW.bin(zikir) : ""),
                    Math.min(wc.h - 8.0F, halkaAlti + 36.0F), altYazi);
        }

        @Override
        long sonraki(Context context) {
            // En geç yarım saatte bir tazelenir
            return Math.min(super.sonraki(context), System.currentTimeMillis() + 1800000L);
        }

        @Override
        String yol() {
            return "/adim-sayar";
        }
    }

    /** Cuma namazına kalan gün widget'ı. */
    public static class Cuma extends RwTaban {
        @Override
        String aciklama(Context context) {
            return RavzaWidgetlar.L("cuma");
        }

        @Override
        int[] boyut() {
            return new int[]{150, 150};
        }

        /**
         * Days until Friday come from (13 − DAY_OF_WEEK) % 7, with Sunday as 1 and Friday as 6.
         * Sunday gives 5, Thursday (5) gives 1, Friday gives 0 and Saturday (7) gives 6.
         */
        @Override
        void ciz(Context context, RavzaW.WidgetCanvas wc, RemoteViews views, int widgetId, JSONObject ozet) {
            // Cumaya kalan gün sayısı (Calendar.FRIDAY == 6)
            int kalanGun = (13 - Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) % 7;
            String[] vakitler = RavzaW.vakitler(context);
            RavzaW.ust(wc, RavzaWidgetlar.L("cuma"), kalanGun == 0 ? "" : RavzaWidgetlar.L("cuma_namazina"),
                    RavzaWidgetlar.pad);
            float h = wc.h;
            float y = 0.44F * h;
            TextPaint gunYazi = RavzaW.altinYazi(Math.min(34.0F, h * 0.22F), RavzaW.SERIF, y - 32.0F, y);
            RavzaWidgetlar.ortaYazi(wc,
                    kalanGun == 0 ? RavzaWidgetlar.L("bugun_cuma")
                    : RavzaWidgetlar.L("gun_n", kalanGun), y, gunYazi);
            // A fresh Calendar moved forward by the day count. On a Friday the count is 0, so
            // today's date is shown.
            Calendar tarih = Calendar.getInstance();
            // Adding to DAY_OF_YEAR rolls over month and year ends, giving the coming Friday's date.
            tarih.add(Calendar.DAY_OF_YEAR, kalanGun);
            TextPaint tarihYazi = RavzaW.yazi(10.0F, RavzaW.KREM_S, RavzaW.SANS);
            String tarihMetni = new SimpleDateFormat("d MMMM", Locale.getDefault()).format(tarih.getTime());
            // On Friday the date line also shows the prayer name and time at index 2 of the
            // prayer-time array.
            RavzaWidgetlar.ortaYazi(wc,
                    tarihMetni + (kalanGun == 0 ? " \u00b7 " + RavzaW.vakitAd(context, 2) + " " + vakitler[2] : ""),
                    y + 16.0F,
                    tarihYazi);
            // The reminder box spans the inner width, plus 2 px on each side, from 46 to 10 px
            // above the bottom.
            RectF kutu = new RectF(RavzaWidgetlar.pad - 2.0F, wc.h - 46.0F, wc.w - RavzaWidgetlar.pad + 2.0F,
                    wc.h - 10.0F);
            Paint kutuZemin = new Paint(Paint.ANTI_ALIAS_FLAG);
            kutuZemin.setColor(450936938);
            wc.cv.drawRoundRect(kutu, 14.0F, 14.0F, kutuZemin);
            Paint kutuCizgi = new Paint(Paint.ANTI_ALIAS_FLAG);
            kutuCizgi.setStyle(Paint.Style.STROKE);
            kutuCizgi.setStrokeWidth(0.8F);
            kutuCizgi.setColor(1306574954);
            wc.cv.drawRoundRect(kutu, 14.0F, 14.0F, kutuCizgi);
            TextPaint sunnetYazi = RavzaW.yazi(9.5F, RavzaW.KREM, RavzaW.SANS);
            RavzaWidgetlar.ortaYazi(wc, RavzaWidgetlar.L("cuma_sunnet"), kutu.top + 14.0F, sunnetYazi);
            TextPaint hatirlatYazi = RavzaW.yazi(9.5F, RavzaW.ALTIN_P, RavzaW.SANS);
            RavzaWidgetlar.ortaYazi(wc, RavzaWidgetlar.L("cuma_hatirlat"), kutu.top + 28.0F, hatirlatYazi);
        }

        @Override
        String yol() {
            return "/takvim";
        }
    }

    /** Aktif hatmin 30 cüzlük ilerleme widget'ı. */
    public static class Hatim extends RwTaban {
        @Override
        String aciklama(Context context) {
            return RavzaWidgetlar.L("hatim");
        }

        @Override
        int[] boyut() {
            return new int[]{150, 150};
        }

        @Override
        void ciz(Context context, RavzaW.WidgetCanvas wc, RemoteViews views, int widgetId, JSONObject ozet) {
            JSONObject hatim = ozet.optJSONObject("hatim");
            if (!ozet.optBoolean("giris", false)) {
                RavzaW.ust(wc, RavzaWidgetlar.L("hatim"), "", RavzaWidgetlar.pad);
                RavzaWidgetlar.misafir(wc, wc.h / 2.0F);
                return;
            }
            if (hatim == null) {
                RavzaW.ust(wc, RavzaWidgetlar.L("hatim"), "", RavzaWidgetlar.pad);
                TextPaint yokYazi = RavzaW.altinYazi(16.0F, RavzaW.SERIF, wc.h / 2.0F - 14.0F, wc.h / 2.0F + 4.0F);
                RavzaWidgetlar.ortaYazi(wc, RavzaWidgetlar.L("hatim_yok"), wc.h / 2.0F + 4.0F, yokYazi);
                return;
            }
            // The total defaults to 604 and is at least 1, which keeps the page-to-juz divisions
            // below from dividing by zero.
            int toplam = Math.max(1, hatim.optInt("toplam", 604));
            int tamamlanan = hatim.optInt("tamamlanan", 0);
            // The current position is 1-based and defaults to the unit after the completed ones.
            int aktifKonum = Math.max(1, hatim.optInt("aktif_konum", tamamlanan + 1));
            // Toplam 30 ise birim cüzdür, değilse sayfadır
            int cuzBazli;
            // A total of exactly 30 is read as counting juz. Any other total is read as counting
            // pages.
            if (toplam == 30) {
                cuzBazli = 1;
            } else {
                cuzBazli = 0;
            }
            int biten;
            if (cuzBazli != 0) {
                biten = tamamlanan;
            } else {
                // Pages are scaled to 30 juz and floored: 302 of 604 pages gives 15 finished
                // cells.
                biten = (int) Math.floor(tamamlanan * 30.0 / toplam);
            }
            // The active juz is 0-based and capped at 29, so it always names a cell in the grid.
            // Page 303 of 604 gives floor(302 · 30 / 604) = 15, shown as "16.".
            int aktifCuz = Math.min(29, cuzBazli == 0 ? (int) Math.floor((aktifKonum - 1) * 30.0 / toplam)
                    : tamamlanan);
            RavzaW.ust(wc, RavzaWidgetlar.L("hatim"),
                    (aktifCuz + 1) + ". " + (RavzaW.tr() ? "c\u00fcz" : "juz"),
                    RavzaWidgetlar.pad);
            TextPaint adYazi = RavzaW.yazi(14.0F, RavzaW.ALTIN, RavzaW.SERIF);
            wc.cv.drawText(RavzaW.sigdir(hatim.optString("ad", ""), adYazi, wc.w - RavzaWidgetlar.pad * 2.0F),
                    RavzaWidgetlar.pad, 46.0F, adYazi);
            TextPaint sayfaYazi = RavzaW.yazi(9.5F, RavzaW.KREM_S, RavzaW.SANS);
            if (cuzBazli == 0) {
                wc.cv.drawText(RavzaWidgetlar.L("sayfa", aktifKonum) + " / " + toplam,
                        RavzaWidgetlar.pad, 60.0F, sayfaYazi);
            }
            float pad = RavzaWidgetlar.pad;
            // The cell width is one tenth of the inner width after the nine 3 px gaps (27 px)
            // between ten columns.
            float hucreEn = (wc.w - pad * 2.0F - 27.0F) / 10.0F;
            // The cell height is at most 10 px and shrinks to fit three rows between y = 70 and
            // the bottom text.
            float hucreBoy = Math.min(10.0F, (wc.h - 70.0F - 26.0F - 6.0F) / 3.0F);
            // 3 satır x 10 sütun cüz ızgarası
            for (int cuz = 0; cuz < 30; cuz++) {
                // Cell number maps row-major: cuz % 10 gives the column and cuz / 10 the row. Cell
                // 23 is row 2, column 3.
                float x = cuz % 10 * (hucreEn + 3.0F) + pad;
                float y = 70.0F + cuz / 10 * (hucreBoy + 3.0F);
                Paint hucre = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Finished cells get the gold gradient. Among the rest, only the active cell is
                // highlighted; if the active cell is also finished, it stays gold.
                if (cuz < biten) {
                    hucre.setShader(new LinearGradient(0.0F, y, 0.0F, y + hucreBoy, RavzaW.ALTIN_P, RavzaW.ALTIN_K,
                            Shader.TileMode.CLAMP));
                } else {
                    hucre.setColor(cuz == aktifCuz ? RavzaW.PETROL : RavzaW.KREM_SS);
                }
                wc.cv.drawRoundRect(new RectF(x, y, x + hucreEn, y + hucreBoy), 2.5F, 2.5F, hucre);
            }
            TextPaint kalanYazi = RavzaW.yazi(9.5F, RavzaW.KREM_S, RavzaW.SANS);
            // Remaining juz is 30 minus the finished ones, never below 0.
            RavzaWidgetlar.ortaYazi(wc, RavzaWidgetlar.L("hatme_kaldi", Math.max(0, 30 - biten)),
                    wc.h - 10.0F, kalanYazi);
        }

        @Override
        String yol() {
            return "/hatimler";
        }
    }

    /** Günün esması widget'ı. */
    public static class Esma extends RwTaban {
        @Override
        String aciklama(Context context) {
            return RavzaWidgetlar.L("esma");
        }

        @Override
        int[] boyut() {
            return new int[]{150, 150};
        }

        @Override
        void ciz(Context context, RavzaW.WidgetCanvas wc, RemoteViews views, int widgetId, JSONObject ozet) {
            JSONObject esma = ozet.optJSONObject("esma");
            RavzaW.ust(wc, RavzaWidgetlar.L("esma"), RavzaWidgetlar.L("gunun_ismi"), RavzaWidgetlar.pad);
            if (esma != null) {
                float h = wc.h;
                // The Arabic name sits at 42% of the height, with the transliterated name 20 px
                // below and the meaning 26 px below that line.
                float y = h * 0.42F;
                TextPaint arapcaYazi = RavzaW.altinYazi(Math.min(34.0F, h * 0.22F), RavzaW.ARAP, y - 34.0F, y + 4.0F);
                RavzaWidgetlar.ortaYazi(wc, esma.optString("ar"), y, arapcaYazi);
                TextPaint adYazi = RavzaW.yazi(14.0F, RavzaW.ALTIN, RavzaW.SERIF);
                RavzaWidgetlar.ortaYazi(wc, esma.optString("ad"), y + 20.0F, adYazi);
                TextPaint anlamYazi = RavzaW.yazi(9.5F, RavzaW.KREM_S, RavzaW.SANS);
                String anlam = esma.optString("anlam");
                float pad = RavzaWidgetlar.pad;
                // The meaning takes at most two centred lines. Its returned height positions the
                // repeat-count badge.
                float paragraf = RavzaW.paragraf(wc, anlam, anlamYazi, pad, 26.0F + y, wc.w - pad * 2.0F, 2,
                        Layout.Alignment.ALIGN_CENTER, 8.0F);
                int adet = esma.optInt("adet", 0);
                // The "N times" badge is drawn only for a positive count.
                if (adet > 0) {
                    Paint adetYazi = RavzaW.yazi(9.5F, RavzaW.ALTIN_P, RavzaW.SANS_B);
                    adetYazi.setTextAlign(Paint.Align.CENTER);
                    String adetMetni = RavzaWidgetlar.L("kez", adet);
                    float rozetEn = adetYazi.measureText(adetMetni) + 20.0F;
                    // The badge goes below the meaning but never lower than 22 px above the bottom
                    // edge. Its height is 17 px.
                    float rozetY = Math.min(wc.h - 22.0F, y + 30.0F + paragraf + 4.0F);
                    Paint rozet = new Paint(Paint.ANTI_ALIAS_FLAG);
                    rozet.setColor(618709098);
                    wc.cv.drawRoundRect(new RectF(wc.w / 2.0F - rozetEn / 2.0F, rozetY,
                            wc.w / 2.0F + rozetEn / 2.0F, 17.0F + rozetY),
                            9.0F, 9.0F, rozet);
                    wc.cv.drawText(adetMetni, wc.w / 2.0F, rozetY + 12.0F, adetYazi);
                }
            }
        }

        @Override
        String yol() {
            return "/esma";
        }
    }

    /** Günün beş vakit namazını işaretleme widget'ı. */
    public static class Namazlar extends RwTaban {
        /**
         * Names passed to kildiMi and namazKildim, in the order of the five circles and the five
         * tap cells.
         */
        static final String[] PR = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
        /** Her namazın vakitler dizisindeki indeksi (1: güneş atlanır). */
        static final int[] VI = {0, 2, 3, 4, 5};

        @Override
        String aciklama(Context context) {
            return RavzaWidgetlar.L("namazlarim");
        }

        @Override
        int[] boyut() {
            return new int[]{300, 110};
        }

        @Override
        void ciz(Context context, RavzaW.WidgetCanvas wc, RemoteViews views, int widgetId, JSONObject ozet) {
            JSONObject namaz = ozet.optJSONObject("namaz");
            int seri;
            if (namaz != null) {
                seri = namaz.optInt("seri", 0);
            } else {
                seri = 0;
            }
            RavzaW.ust(wc, RavzaWidgetlar.L("namazlarim"), RavzaWidgetlar.L("bugun"), RavzaWidgetlar.pad);
            if (!ozet.optBoolean("giris", false)) {
                RavzaWidgetlar.misafir(wc, wc.h / 2.0F + 8.0F);
                return;
            }
            String[] vakitler = RavzaW.vakitler(context);
            long simdi = System.currentTimeMillis();
            long[] siradaki = RavzaW.siradaki(vakitler);
            float h = wc.h;
            float ust = 0.32F * h;
            float sutunEn = wc.w / 5.0F;
            float alan = h - ust;
            // The circle radius is limited by both the column width (30%) and the area below the
            // header (24%). A 300×110 canvas gives min(18, 17.95) ≈ 17.95.
            float yaricap = Math.min(sutunEn * 0.3F, alan * 0.24F);
            float cy = ust + alan * 0.4F;
            for (int sira = 0; sira < 5; sira++) {
                float cx = sira * sutunEn + sutunEn / 2.0F;
                String vakit = PR[sira];
                boolean kildiMi = RavzaW.kildiMi(context, ozet, vakit, vakit);
                // Vakit girdi mi
                int girdi;
                // A prayer counts as entered once today's start time for it has passed.
                if (RavzaW.saatMs(vakitler[VI[sira]], 0) <= simdi) {
                    girdi = 1;
                } else {
                    girdi = 0;
                }
                // Şu anki, henüz kılınmamış vakit
                int aktif;
                // Active means entered, not yet prayed, and the next prayer has not started. Isha
                // (position 4) has no next entry, so it stays active for the rest of the day once
                // entered.
                if (girdi != 0 && ((sira == 4 || RavzaW.saatMs(vakitler[VI[sira + 1]], 0) > simdi)
                        && !kildiMi)) {
                    aktif = 1;
                } else {
                    aktif = 0;
                }
                // A prayer marked done gets a glowing gold disc with a check. Other prayers get an
                // outline whose strength shows active, entered or upcoming.
                if (kildiMi) {
                    Paint parilti = new Paint(Paint.ANTI_ALIAS_FLAG);
                    parilti.setColor(-2132754326);
                    parilti.setMaskFilter(new BlurMaskFilter(yaricap * 0.5F, BlurMaskFilter.Blur.NORMAL));
                    wc.cv.drawCircle(cx, cy, yaricap, parilti);
                    Paint daire = new Paint(Paint.ANTI_ALIAS_FLAG);
                    daire.setShader(new RadialGradient(cx - yaricap * 0.3F, cy - 0.35F * yaricap, yaricap * 1.4F,
                            new int[]{-2864, RavzaW.ALTIN, RavzaW.ALTIN_K}, new float[]{0.0F, 0.5F, 1.0F},
                            Shader.TileMode.CLAMP));
                    wc.cv.drawCircle(cx, cy, yaricap, daire);
                    Paint tik = RavzaW.yazi(1.1F * yaricap, -15068666, RavzaW.SANS_B);
                    tik.setTextAlign(Paint.Align.CENTER);
                    wc.cv.drawText("\u2713", cx, 0.38F * yaricap + cy, tik);
                } else {
                    Paint cerceve = new Paint(Paint.ANTI_ALIAS_FLAG);
                    cerceve.setStyle(Paint.Style.STROKE);
                    cerceve.setStrokeWidth(aktif != 0 ? 2.0F : 1.6F);
                    cerceve.setColor(aktif != 0 ? RavzaW.ALTIN : girdi != 0 ? -2131432228 : 871689436);
                    wc.cv.drawCircle(cx, cy, yaricap, cerceve);
                    if (aktif != 0) {
                        Paint nokta = new Paint(Paint.ANTI_ALIAS_FLAG);
                        nokta.setColor(RavzaW.ALTIN);
                        wc.cv.drawCircle(cx, cy, 2.6F, nokta);
                    }
                }
                TextPaint etiket = RavzaW.yazi(9.5F, kildiMi ? RavzaW.KREM : RavzaW.KREM_S, RavzaW.SANS);
                etiket.setTextAlign(Paint.Align.CENTER);
                // The label uses the prayer-time index from VI, so the names line up with the
                // times array, which includes sunrise.
                wc.cv.drawText(RavzaW.sigdir(RavzaW.vakitAd(context, VI[sira]), etiket, sutunEn - 4.0F),
                        cx, cy + yaricap + 12.0F, etiket);
            }
            TextPaint altYaziBoya = RavzaW.yazi(9.5F, RavzaW.KREM_S, RavzaW.SANS);
            altYaziBoya.setTextAlign(Paint.Align.CENTER);
            String altYazi = RavzaWidgetlar.L("dokun_isaretle")
                    + (seri > 0 ? " \u00b7 " + RavzaWidgetlar.L("seri", seri) : "");
            // The tap hint and streak line are drawn only when the canvas is taller than 95 px, to
            // avoid crowding the circles.
            if (wc.h > 95.0F) {
                wc.cv.drawText(RavzaW.sigdir(altYazi, altYaziBoya, wc.w - RavzaWidgetlar.pad * 2.0F), wc.w / 2.0F,
                        wc.h - 8.0F, altYaziBoya);
            }
            void_(siradaki);
        }

        /** Girmiş bir vaktin dairesine dokunulunca o namazı kılındı olarak işaretler. */
        @Override
        boolean dokun(Context context, int widgetId, int bolge) {
            // Cell numbers 1..5 come from gorunum's cell intents, one per column. Anything else is
            // ignored.
            if (bolge >= 1 && bolge <= 5) {
                if (!RavzaW.ozet(context).optBoolean("giris", false)) {
                    return false;
                }
                String[] vakitler = RavzaW.vakitler(context);
                int sira = bolge - 1;
                // Refuses to mark a prayer whose start time is still ahead. Returning false skips
                // the redraw and the send.
                if (RavzaW.saatMs(vakitler[VI[sira]], 0) > System.currentTimeMillis()) {
                    return false;
                }
                // Records the prayer through namazKildim. Returning true makes the base receiver
                // redraw and schedule the debounced send.
                RavzaW.namazKildim(context, PR[sira]);
                return true;
            }
            return false;
        }

        @Override
        boolean dokunmatikMi(JSONObject ozet) {
            // Cells are tap targets only when signed in. Otherwise every cell opens the app.
            return ozet.optBoolean("giris", false);
        }

        @Override
        String yol() {
            return "/namaz";
        }

        static void void_(Object o) {}

        @Override
        boolean altDokunmatik() {
            return true;
        }
    }

    // ============================== EZAN ==============================

    public static class Ezan extends RwTaban {
        @Override String aciklama(Context c) { return L("ezan"); }
        @Override int[] boyut() { return new int[]{300, 100}; }

        @Override void ciz(Context c, RavzaW.WidgetCanvas cv,
                RemoteViews rv, int taban, JSONObject v) {
            String[] vakit = RavzaW.vakitler(c);
            long[] sira = RavzaW.siradaki(vakit);
            int k = 0;
            int siradakiVakit = (int) sira[0];
            String yer = RavzaW.pv(c).getString("yer_ad", "");
            String baslik = L("ezan");
            // Without a stored place name, Turkish shows a fixed fallback label and other
            // languages show nothing.
            if (yer.isEmpty()) yer = RavzaW.tr() ? "T\u00fcrkiye \u00b7 Sab\u00e2" : "";
            RavzaW.ust(cv, baslik, yer, pad);

            // Oynat düğmesi: altın daire ve içinde üçgen.
            float r = Math.min(26f, cv.h * 0.3f);
            // The play button radius is at most 26 px, or 30% of the height: a 100 px canvas gives
            // 26, and 80 px gives 24.
            float bx = pad + r + 4f;
            float by = cv.h / 2f + 8f;
            RavzaW.altinDugme(cv, bx, by, r, "");
            Paint ucgen = new Paint(Paint.ANTI_ALIAS_FLAG);
            ucgen.setColor(0xFF1A1206);
            Path p = new Path();
            // The triangle spans from 0.28r left of centre to 0.48r right, with a half-height of
            // 0.42r, which visually centres it inside the circle.
            float sol = bx - 0.28f * r;
            float yari = 0.42f * r;
            p.moveTo(sol, by - yari);
            p.lineTo(0.48f * r + bx, by);
            p.lineTo(sol, by + yari);
            p.close();
            cv.cv.drawPath(p, ucgen);

            float tx = bx + r + 16f;
            TextPaint baslikP = RavzaW.yazi(Math.min(17f, cv.h * 0.19f), RavzaW.ALTIN, RavzaW.SERIF);
            String satir = RavzaW.vakitAd(c, siradakiVakit)
                    + (RavzaW.tr() ? " ezan\u0131 \u00b7 " : " \u00b7 ") + vakit[siradakiVakit];
            cv.cv.drawText(RavzaW.sigdir(satir, baslikP, cv.w - tx - pad), tx, by - 6f, baslikP);

            // Ses dalgası çubukları.
            float[] yukseklik = {8f, 14f, 22f, 30f, 18f, 26f, 34f, 20f, 12f, 24f, 30f, 16f, 10f,
                    22f, 28f, 14f, 8f, 18f, 26f, 12f, 20f, 28f, 16f, 10f};
            float dalgaMax = Math.min(22f, cv.h * 0.24f);
            // Bars step 6 px apart and stop at whichever comes first: all 24 heights used, or the
            // right edge minus pad and 4 px.
            for (float x = tx; k < 24 && x < cv.w - pad - 4f; x += 6f, k++) {
                // Heights are scaled so the tallest value (34) reaches dalgaMax. With dalgaMax 22,
                // a 17 becomes 11 px.
                float boy = yukseklik[k] / 34f * dalgaMax;
                Paint cubuk = new Paint(Paint.ANTI_ALIAS_FLAG);
                float orta = by + 8f;
                float yarim = boy / 2f;
                cubuk.setShader(new LinearGradient(0f, orta - yarim, 0f, orta + yarim,
                        RavzaW.ALTIN_P, RavzaW.PETROL, Shader.TileMode.CLAMP));
                float alt = orta + 4f;
                cv.cv.drawRoundRect(new RectF(x, alt - yarim, x + 3f, alt + yarim), 1.5f, 1.5f, cubuk);
            }
            TextPaint dim = RavzaW.yazi(9f, RavzaW.KREM_S, RavzaW.SANS);
            // The "tap to listen" hint appears only on canvases taller than 90 px.
            if (cv.h > 90f) {
                cv.cv.drawText(L("dinle"), tx, cv.h - 10f, dim);
            }
        }

        @Override void cizHepsi(Context c) {
            // After the normal redraw, the adhan alarm is armed through EzanAlarm.kur. A failure
            // there does not undo the drawing.
            super.cizHepsi(c);
            try { EzanAlarm.kur(c); } catch (Throwable ignored) {}
        }

        @Override public void onDisabled(Context c) {
            super.onDisabled(c);
            // When the last widget of this type is removed, the adhan alarm is cancelled through
            // EzanAlarm.iptal.
            try { EzanAlarm.iptal(c); } catch (Throwable ignored) {}
        }

        /** Sıradaki vakit girince widget yeniden çizilsin. */
        @Override long sonraki(Context c) {
            // Redraws two seconds after the next prayer starts, unless the base schedule comes
            // sooner.
            return Math.min(RavzaW.siradaki(RavzaW.vakitler(c))[1] + 2000L, super.sonraki(c));
        }

        @Override String yol() { return "/ezan-vakti"; }
    }

    // ============================= EZKÂR =============================

    public static class Ezkar extends RwTaban {
        @Override String aciklama(Context c) { return L("ezkar"); }
        @Override int[] boyut() { return new int[]{300, 110}; }

        @Override void ciz(Context c, RavzaW.WidgetCanvas cv,
                RemoteViews rv, int taban, JSONObject v) {
            String[] vakit = RavzaW.vakitler(c);
            // Akşam vaktinden sonra akşam kartı öne çıkar.
            boolean aksamMi = System.currentTimeMillis() >= RavzaW.saatMs(vakit[3], 0);
            // From the start of the evening prayer time (index 3) on, the header and the focused
            // card switch to evening.
            RavzaW.ust(cv, L("ezkar"),
                    aksamMi ? L("aksam") : L("sabah"), pad);
            // Signed-out users see only the sign-in prompt under the header.
            if (!v.optBoolean("giris", false)) { misafir(cv, cv.h / 2f + 8f); return; }
            JSONObject ez = v.optJSONObject("ezkar");
            JSONObject sab = ez != null ? ez.optJSONObject("sabah") : null;
            JSONObject akş = ez != null ? ez.optJSONObject("aksam") : null;
            // Each card's status is "done" when the part is complete, "N ✓" when some items are
            // counted, and "pending" otherwise.
            String[][] kartlar = {
                    {L("sabah"), sab != null && sab.optBoolean("tamam")
                            ? L("okundu")
                            : (sab != null && sab.optInt("adet") > 0 ? sab.optInt("adet") + " \u2713" : L("sirada"))},
                    {L("aksam"), akş != null && akş.optBoolean("tamam")
                            ? L("okundu")
                            : (akş != null && akş.optInt("adet") > 0 ? akş.optInt("adet") + " \u2713" : L("sirada"))},
                    {"\u00c2yet\u00fc'l-K\u00fcrs\u00ee \u00b7 \u0130hl\u00e2s \u00b7 Felak \u00b7 N\u00e2s", ""},
            };
            // y is the card height: the canvas height minus the 32 px top and 10 px bottom
            // margins.
            float y = cv.h - 32f - 10f;
            float cw = (cv.w - pad * 2f - 16f) / 2f;
            for (int k = 0; k < 2; k++) {
                // Only the "done" strings begin with a check mark; partial counts end with one. So
                // this test is true only for a completed part.
                boolean tamam = kartlar[k][1].startsWith("\u2713");
                // The focused card is the evening card in the evening and the morning card
                // otherwise. Focus alone adds a faint border.
                boolean odak = (k == 1) == aksamMi;
                // Two equal cards share the inner width, separated by 16 px in the width
                // calculation and placed 8 px apart.
                RectF r = new RectF(pad + k * (cw + 8f), 32f, pad + k * (cw + 8f) + cw, 32f + y);
                Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
                bg.setColor(tamam ? 0x1FE0C06A : 0x0FF4ECDC);
                cv.cv.drawRoundRect(r, 14f, 14f, bg);
                if (odak || tamam) {
                    Paint br = new Paint(Paint.ANTI_ALIAS_FLAG);
                    br.setStyle(Paint.Style.STROKE); br.setStrokeWidth(0.9f);
                    br.setColor(tamam ? 0x66E0C06A : 0x40F4ECDC);
                    cv.cv.drawRoundRect(r, 14f, 14f, br);
                }
                TextPaint bt = RavzaW.yazi(10.5f, RavzaW.KREM_S, RavzaW.SANS);
                cv.cv.drawText(kartlar[k][0], r.left + 10f, r.top + 16f, bt);
                // Status text is at most 15 px and scales at 28% of the card height.
                float sb = Math.min(15f, y * 0.28f);
                TextPaint bd = RavzaW.yazi(sb, tamam ? RavzaW.ALTIN_P : RavzaW.KREM, RavzaW.SANS_B);
                cv.cv.drawText(RavzaW.sigdir(kartlar[k][1], bd, cw - 20f), r.left + 10f,
                        r.top + 16f + bd.getTextSize() + 5f, bd);
            }
        }

        @Override String yol() { return "/sabah-aksam-ezkari"; }
    }

    // ============================== YÜZÜK ==============================

    public static class Yuzuk extends RwTaban {
        /**
         * Set while one delayed redraw is queued, so a burst of counter events leaves a single
         * pending redraw.
         */
        static volatile boolean SON_CIZIM_BEKLIYOR;

        /**
         * Ring state (device id, name, connection state, battery, counter events) is read from the
         * preferences that BleConnectionService.statePreferences returns.
         */
        static SharedPreferences b(Context c) {
            return BleConnectionService.statePreferences(c);
        }

        /** Bugün (yerel gece yarısından beri) kaydedilen sayaç olaylarının artışlarını toplar. */
        static int bugunYuzuk(Context c) {
            // Sums the positive deltas of stored counter events created at or after local
            // midnight. Negative deltas count as 0. A parse error returns what was summed so far.
            int toplam = 0;
            try {
                Calendar g = Calendar.getInstance();
                g.set(Calendar.HOUR_OF_DAY, 0); g.set(Calendar.MINUTE, 0);
                g.set(Calendar.SECOND, 0); g.set(Calendar.MILLISECOND, 0);
                long baslangic = g.getTimeInMillis();
                JSONArray olaylar = new JSONArray(b(c).getString("counterEvents", "[]"));
                toplam = 0;
                for (int k = 0; k < olaylar.length(); k++) {
                    JSONObject o = olaylar.optJSONObject(k);
                    // createdAt is compared in epoch milliseconds against midnight. A missing
                    // field reads as 0 and is excluded.
                    if (o != null && o.optLong("createdAt") >= baslangic)
                        toplam += Math.max(0, o.optInt("delta"));
                }
                return toplam;
            } catch (Throwable t) { return toplam; }
        }

        /** Verilen andan (en erken bugünün başından) sonraki sayaç artışlarını toplar. */
        static int yuzukSonrasi(Context c, long apiAnindan) {
            int toplam = 0;
            // A zero or negative reference time means no summary has been taken, so there is
            // nothing to add.
            if (apiAnindan <= 0L) return 0;
            try {
                Calendar g = Calendar.getInstance();
                g.set(Calendar.HOUR_OF_DAY, 0); g.set(Calendar.MINUTE, 0);
                g.set(Calendar.SECOND, 0); g.set(Calendar.MILLISECOND, 0);
                // Counting starts at the later of the reference time and local midnight, so events
                // from a previous day are never added.
                long baslangic = Math.max(apiAnindan, g.getTimeInMillis());
                JSONArray olaylar = new JSONArray(b(c).getString("counterEvents", "[]"));
                toplam = 0;
                for (int k = 0; k < olaylar.length(); k++) {
                    JSONObject o = olaylar.optJSONObject(k);
                    // Strictly after the reference time, so an event stamped at exactly the
                    // summary time is treated as already in the summary.
                    if (o != null && o.optLong("createdAt") > baslangic)
                        toplam += Math.max(0, o.optInt("delta"));
                }
                return toplam;
            } catch (Throwable t) { return toplam; }
        }

        @Override String aciklama(Context c) { return L("yuzuk"); }
        @Override int[] boyut() { return new int[]{150, 150}; }

        @Override void ciz(Context c, RavzaW.WidgetCanvas cv,
                RemoteViews rv, int taban, JSONObject v) {
            SharedPreferences bleState = b(c);
            String bleId = bleState.getString("deviceId", "");
            String bleName = bleState.getString("deviceName", "");
            String bleDurum = bleState.getString("state", "idle");
            boolean kullaniciDurdu = bleState.getBoolean("userStopped", false);
            int blePil = bleState.getInt("battery", -1);
            // Kademeli pil bilgisi (0-4) yüzdeye çevrilir.
            if (blePil >= 0 && bleState.getBoolean("battery_kademe", true) && blePil <= 4) blePil *= 25;
            // A battery level of 0..4 is treated as a step by default and turned into a
            // percentage, so 3 becomes 75. Values above 4, or a disabled step flag, are kept as
            // given. When the ring reported nothing, the summary's "pil" value is used.
            JSONObject y = v != null ? v.optJSONObject("yuzuk") : null;
            if (blePil < 0 && y != null && !y.isNull("pil")) blePil = y.optInt("pil", -1);

            String alt = L("yuzuk");
            RavzaW.ust(cv, alt, "", pad);

            // Altın yüzük halkası; üstündeki taş bağlantı durumunu gösterir.
            float r = Math.min(cv.w, cv.h) * 0.17f;
            // The ring sits at the left, with a radius of 17% of the shorter side. A 150×150
            // canvas gives r = 25.5 and a centre at (41.5, 59.5).
            float cx = pad + r + 2f, cy = r + 30f + 4f;
            Paint halka = new Paint(Paint.ANTI_ALIAS_FLAG);
            halka.setStyle(Paint.Style.STROKE); halka.setStrokeWidth(r * 0.32f);
            halka.setShader(new LinearGradient(cx - r, cy - r, cx + r, cy + r,
                    new int[]{RavzaW.ALTIN_A, RavzaW.ALTIN, RavzaW.ALTIN_K}, null, Shader.TileMode.CLAMP));
            cv.cv.drawCircle(cx, cy, r, halka);
            Paint dolgu = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Only the "ready" state counts as connected. It turns the stone to the bright colour
            // and adds a glow.
            boolean bagli = "ready".equals(bleDurum);
            float tasY = cy - r;
            dolgu.setShader(new RadialGradient(cx - 1f, tasY - 1f, r * 0.42f,
                    new int[]{bagli ? 0xFF7FF0E8 : 0xFFB8C6C2, bagli ? RavzaW.PETROL : 0xFF55625E},
                    null, Shader.TileMode.CLAMP));
            if (bagli) {
                Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
                glow.setColor(0x992CA4AB);
                glow.setMaskFilter(new BlurMaskFilter(r * 0.50f, BlurMaskFilter.Blur.NORMAL));
                cv.cv.drawCircle(cx, tasY, r * 0.42f, glow);
            }
            cv.cv.drawCircle(cx, tasY, r * 0.34f, dolgu);

            float sx = cx + r + 12f;
            float metinW = cv.w - sx - pad;
            // No paired device id: shows the pairing prompt and the device-centre hint, and skips
            // the status, counts and button.
            if (bleId.isEmpty()) {
                TextPaint bos = RavzaW.yazi(13f, RavzaW.ALTIN, RavzaW.SERIF);
                RavzaW.paragraf(cv, L("y_yok"), bos, sx, cy - 14f, metinW,
                        2, Layout.Alignment.ALIGN_NORMAL, 10f);
                TextPaint ipucu = RavzaW.yazi(9.5f, RavzaW.KREM_S, RavzaW.SANS);
                String bilgi = L("y_yok_ac");
                RavzaW.paragraf(cv, bilgi, ipucu, pad, cy + r + 14f,
                        cv.w - pad * 2f, 2, Layout.Alignment.ALIGN_CENTER,
                        8f);
                return;
            }

            TextPaint isim = RavzaW.yazi(12.5f, RavzaW.KREM, RavzaW.SANS_B);
            // Generic or empty device names are replaced by the translated ring title.
            String gorunumAdi = bleName.isEmpty() || bleName.equalsIgnoreCase("BLE") || bleName.equalsIgnoreCase("BLE Cihaz") ? L("yuzuk") : bleName;
            cv.cv.drawText(RavzaW.sigdir(gorunumAdi, isim, metinW),
                    sx, cy - 5f, isim);

            // Connected, connecting or not connected. The connecting states count only when the
            // user has not stopped the connection.
            String durumMetni = L(bagli ? "y_bagli" : ((!kullaniciDurdu
                    && ("connecting".equals(bleDurum) || "discovering".equals(bleDurum)
                    || "subscribing".equals(bleDurum) || "mtu".equals(bleDurum)
                    || "reconnect_wait".equals(bleDurum))) ? "y_baglaniyor" : "y_kopuk"));
            Paint nokta = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The dot colour is chosen by comparing against the translated "not connected" text,
            // so it follows the same three-way choice.
            nokta.setColor(bagli ? 0xFF4FD1A5 : (durumMetni.equals(L("y_kopuk")) ? 0xFFE08A6A : RavzaW.ALTIN));
            cv.cv.drawCircle(sx + 3.5f, cy + 8f, 3.2f, nokta);
            TextPaint dim = RavzaW.yazi(10f, RavzaW.KREM_S, RavzaW.SANS);
            cv.cv.drawText(RavzaW.sigdir(durumMetni, dim, metinW - 10f),
                    sx + 11f, cy + 11.5f, dim);

            // Bugünkü sayı: yerel olay defteri ile API özeti ve sonrasındaki artışlardan büyük olanı.
            float by = cy + r + 16f;
            // The server's count for today and the time the summary was taken. Ring events after
            // that time are added on top.
            int api = y != null ? y.optInt("bugun", 0) : 0;
            long ozetAni = RavzaW.p(c).getLong("ozet_zaman", 0L);
            // Takes the larger of the local event total and the server figure plus events since
            // the summary. Server 120 plus 15 later events gives 135, which beats a local 130.
            int sonSayi = Math.max(bugunYuzuk(c), api + yuzukSonrasi(c, ozetAni));
            TextPaint bk = RavzaW.yazi(9.5f, RavzaW.KREM_S, RavzaW.SANS);
            cv.cv.drawText(L("y_bugun"), pad, by, bk);
            Paint sayi = RavzaW.altinYazi(Math.min(26f, cv.h * 0.17f),
                    RavzaW.SANS_B, by + 2f, by + 30f);
            cv.cv.drawText(RavzaW.bin(sonSayi), pad, by + 4f + sayi.getTextSize(), sayi);
            // The last-sync line is shown only when a summary time exists. It turns to the warning
            // colour once it is older than 20 minutes (1,200,000 ms).
            if (ozetAni > 0L) {
                // Son eşitleme saati; 20 dakikadan eskiyse uyarı renginde.
                String saat = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(ozetAni));
                TextPaint anlik = RavzaW.yazi(8.5f,
                        System.currentTimeMillis() - ozetAni > 1200000L ? 0xFFE08A6A : RavzaW.KREM_S, RavzaW.SANS);
                // Uses the default-locale String.format with the y_esit_an pattern, whose %s
                // receives the HH:mm time.
                cv.cv.drawText(RavzaW.sigdir(String.format(L("y_esit_an"), saat), anlik,
                        cv.w - pad * 2f), pad, by + 16f + sayi.getTextSize(), anlik);
            }
            float alt2 = cv.h - 30f;
            // The battery row is drawn only when some level is known. Levels at or below 20 use
            // the warning colour.
            if (blePil >= 0) {
                TextPaint pil = RavzaW.yazi(9.5f, RavzaW.KREM_S, RavzaW.SANS);
                cv.cv.drawText(L("y_pil") + " %" + blePil, pad, alt2, pil);
                float bw = cv.w * 0.42f - pad;
                RectF arka = new RectF(pad, alt2 + 5f, pad + bw, alt2 + 11f);
                Paint be = new Paint(Paint.ANTI_ALIAS_FLAG);
                be.setColor(RavzaW.KREM_SS); cv.cv.drawRoundRect(arka, 3f, 3f, be);
                Paint bd2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                bd2.setColor(blePil <= 20 ? 0xFFE08A6A : RavzaW.PETROL);
                // The fill width is at least 4% of the bar, so even 0% shows a sliver. It is
                // capped at 100%.
                cv.cv.drawRoundRect(new RectF(pad, alt2 + 5f,
                        bw * Math.max(0.04f, Math.min(1f, blePil / 100f)) + pad, alt2 + 11f), 3f, 3f, bd2);
            }
            Paint eTxt = RavzaW.yazi(10f, 0xFF1A1206, RavzaW.SANS_B);
            eTxt.setTextAlign(Paint.Align.CENTER);
            // The sync button is at least 54 px wide, or wider to fit its label plus 22 px of
            // padding.
            float bw2 = Math.max(eTxt.measureText(L("y_esitle")) + 22f, 54f);
            float ex = cv.w - pad - bw2;
            float ey = cv.h - 14f - 22f;
            RectF eBtn = new RectF(ex, ey, ex + bw2, ey + 22f);
            Paint ep = new Paint(Paint.ANTI_ALIAS_FLAG);
            ep.setShader(new LinearGradient(0, eBtn.top, 0, eBtn.bottom,
                    RavzaW.ALTIN_P, RavzaW.ALTIN_K, Shader.TileMode.CLAMP));
            cv.cv.drawRoundRect(eBtn, 11f, 11f, ep);
            cv.cv.drawText(L("y_esitle"), ex + bw2 / 2f, 15f + ey, eTxt);
        }

        @Override void hucreler(Context c, RemoteViews rv, int taban, JSONObject v) {
            // No paired device, or a connection stopped by the user, leaves cells 3 and 4 on
            // whatever gorunum assigned.
            if (b(c).getString("deviceId", "").isEmpty()
                    || b(c).getBoolean("userStopped", false)) return;
            Intent esle = new Intent(c, BleConnectionService.class)
                    .setAction("com.example.ravza.BLE_SYNC");
            // From API 26 the sync intent is started as a foreground service. The request code id
            // + 9180 keeps it apart from gorunum's id*10-based codes.
            PendingIntent bekleme = Build.VERSION.SDK_INT >= 26
                    ? PendingIntent.getForegroundService(c, taban + 9180, esle, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                    : PendingIntent.getService(c, taban + 9180, esle, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Cells 3 and 4 cover the lower-right area where the sync button is drawn, so tapping
            // there starts a sync instead of opening the app.
            rv.setOnClickPendingIntent(R.id.rw_h3, bekleme);
            rv.setOnClickPendingIntent(R.id.rw_h4, bekleme);
        }

        @Override public void onReceive(Context c, Intent i) {
            // Ring events are handled here and do not reach the base receiver. Any other action
            // falls through to super.onReceive.
            if ("com.example.ravza.BLE_EVENT".equals(i.getAction())) {
                String type = i.getStringExtra("type");
                SharedPreferences sp = RavzaW.p(c);
                long son = sp.getLong("yuzuk_ciz", 0L);
                long simdi = System.currentTimeMillis();
                // Raw packets, zero counts, silence notices and events with no type never trigger
                // a redraw.
                boolean gercekYuzuk = type != null
                        && !"packet".equals(type)
                        && !"counter_zero".equals(type)
                        && !"counter_silence".equals(type);
                // Sık gelen "counter" olayları 2,5 sn'den sık çizdirmez; arada gelenler
                // için tek bir gecikmeli çizim sıraya alınır.
                if (gercekYuzuk) {
                    // A counter event within 2.5 s of the last redraw does not draw now. It may
                    // queue one redraw 2.6 s later, just past the window, which then records its
                    // own draw time.
                    if ("counter".equals(type) && simdi - son <= 2500L) {
                        // Only the first throttled event queues the delayed redraw. Later ones
                        // return while it is pending.
                        if (!SON_CIZIM_BEKLIYOR) {
                            SON_CIZIM_BEKLIYOR = true;
                            final Context uc = c.getApplicationContext();
                            new Handler(Looper.getMainLooper())
                                    .postDelayed(() -> { SON_CIZIM_BEKLIYOR = false;
                                        try {
                                            RavzaW.p(uc).edit().putLong("yuzuk_ciz", System.currentTimeMillis()).apply();
                                            cizHepsi(uc);
                                        } catch (Throwable ignored) {} }, 2600L);
                        }
                        return;
                    }
                    // Stores the draw time before drawing, so a counter event arriving during this
                    // redraw is throttled.
                    sp.edit().putLong("yuzuk_ciz", simdi).apply();
                    try { cizHepsi(c); } catch (Throwable ignored) {}
                }
                return;
            }
            // Standard widget broadcasts and RW_DOKUN taps are handled by RwTaban.onReceive.
            super.onReceive(c, i);
        }

        @Override String yol() { return "/cihaz-merkezi"; }
    }

    // ── Ortak widget tabanı ──────────────────────────────────────────────────

    /** Paylaşılan iskelet: ilk çizim → tazeleme → yeniden çizim ve zamanlı yenileme. */
    public static abstract class RwTaban extends AppWidgetProvider {
        /**
         * Route the app opens at when a cell that is not a tap target is pressed.
         */
        abstract String yol();

        /**
         * Default size in dp as {width, height}. It is used when the launcher reports no sizes,
         * and as the natural aspect ratio in gorunum.
         */
        abstract int[] boyut();

        /**
         * Draws one widget's content onto the canvas. The views object is passed so the drawing
         * can also set up live countdowns with sayac.
         */
        abstract void ciz(Context context, RavzaW.WidgetCanvas wc, RemoteViews views, int widgetId, JSONObject ozet);

        /**
         * Runs off the main thread under goAsync, because drawing and the network refresh can take
         * seconds.
         */
        @Override
        public void onUpdate(final Context context, AppWidgetManager manager, int[] ids) {
            // goAsync keeps the broadcast alive after onUpdate returns. result.finish() runs after
            // both try blocks, so it is reached even when either one throws.
            final PendingResult result = goAsync();
            new Thread(() -> {
                // The first draw uses cached data, so the widget appears at once. The second draw
                // follows the RavzaW.tazele refresh.
                try { cizHepsi(context); } catch (Throwable ignored) {}
                try {
                    RavzaW.tazele(context, false);
                    cizHepsi(context);
                } catch (Throwable ignored) {}
                result.finish();
            }).start();
        }

        @Override
        public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int appWidgetId, Bundle newOptions) {
            // A resize redraws just that instance at its new sizes. Errors are swallowed so the
            // launcher callback never throws.
            try { cizBir(context, manager, appWidgetId); } catch (Throwable ignored) {}
        }

        void cizHepsi(Context context) {
            // Reads the theme before drawing, so all instances use the current colours.
            RavzaW.temaOku(context);
            AppWidgetManager wm = AppWidgetManager.getInstance(context);
            // Finds every placed instance of the concrete subclass, because getClass() is the
            // runtime provider type.
            int[] ids = wm.getAppWidgetIds(new ComponentName(context, getClass()));
            if (ids == null) return;
            for (int id : ids) {
                try { cizBir(context, wm, id); } catch (Throwable ignored) {}
            }
            // Schedules the next redraw at the subclass's sonraki time. It runs even when no
            // instance drew successfully.
            RavzaW.planla(context, getClass(), sonraki(context));
            if (this instanceof VakitWidget || this instanceof Ezan) {
                // Vakit widget'ları kilit ekranı görünümünü de yeniler.
                try {
                    KilitVakit.yenile(context);
                } catch (Throwable ignored) {}
            }
        }

        /**
         * Default schedule: two minutes past the coming midnight, or one hour from now if that is
         * sooner. The day-based widgets therefore switch over just after the date changes.
         */
        long sonraki(Context context) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 2);
            cal.set(Calendar.SECOND, 0);
            // At 23:30 this returns 00:02 tomorrow. At 10:00 it returns 11:00.
            return Math.min(cal.getTimeInMillis(), System.currentTimeMillis() + 3600000L);
        }

        void cizBir(Context context, AppWidgetManager wm, int id) {
            // Font setup from RavzaW.yaziTipleri runs before any text is measured or drawn.
            RavzaW.yaziTipleri(context);
            int[] boyut = boyut();
            java.util.List<SizeF> boyutlar = RavzaW.boyutlar(wm, id);
            // When the launcher reports sizes, one RemoteViews is built per size, and the
            // size-to-view map is passed to RemoteViewsFactory.create. Otherwise a single view is
            // drawn for the pixel size from boyutPx.
            if (!boyutlar.isEmpty()) {
                java.util.Map<SizeF, RemoteViews> map = new java.util.HashMap<>();
                for (SizeF s : boyutlar) {
                    int[] px = RavzaW.dpPx(context, s.getWidth(), s.getHeight());
                    map.put(s, gorunum(context, id, px));
                }
                wm.updateAppWidget(id, RemoteViewsFactory.create(map));
                return;
            }
            // Fallback pixel size from RavzaW.boyutPx, given the widget's default dp size.
            int[] px = RavzaW.boyutPx(context, wm, id, boyut[0], boyut[1]);
            wm.updateAppWidget(id, gorunum(context, id, px));
        }

        RemoteViews gorunum(Context context, int id, int[] px) {
            // A new canvas and bitmap are made for each call, so every size and every redraw
            // paints from scratch.
            RavzaW.WidgetCanvas wc = RavzaW.tuval(px);
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.rw_genel);
            // Sayaçlar gizli başlar.
            rv.setViewVisibility(R.id.rw_sayac, View.GONE);
            // Both countdown views are hidden first. Only those a ciz turns on with sayac become
            // visible, so a stale countdown never lingers.
            rv.setViewVisibility(R.id.rw_sayac_orta, View.GONE);
            // The summary is read once per view and shared by ciz, the tap-target check and
            // hucreler.
            JSONObject ozet = RavzaW.ozet(context);
            RavzaW.zemin(wc, 22f);
            // İçerik doğal oranına yakın bir yüksekliğe sığdırılır; artan alan üstte ve altta eşit kalır.
            float restoreHeight = Math.max(boyut()[1] * 0.90f, Math.min(wc.w * (boyut()[1] / (float) boyut()[0]) * 1.12f, boyut()[1] * 1.45f));
            // The natural content height is clamped to 0.90–1.45 times the default height. For a
            // 150×150 default on a 200 px-wide canvas, it is min(224, 217.5) = 217.5, then
            // max(135, 217.5) = 217.5.
            float contentHeight = wc.h - restoreHeight;
            // Spare height over 24 px shifts the content down by half the spare. A 300 px canvas
            // with 217.5 of content shifts by 41.25. Smaller spares draw on the full canvas.
            RavzaW.WidgetCanvas icerik = contentHeight > 24f ? wc.kaydir(contentHeight / 2f, restoreHeight) : wc;
            ciz(context, icerik, rv, id, ozet);
            // The bitmap is attached after ciz, so the view carries the finished drawing.
            rv.setImageViewBitmap(R.id.rw_resim, wc.bmp);
            String desc = aciklama(context);
            rv.setContentDescription(R.id.rw_resim, desc);

            String target = yol();
            // Each widget id gets a block of ten request codes: id 7 uses 70 to open the app and
            // 71..75 for its five cells.
            int reqBase = id * 10;
            PendingIntent uygulamaPi = RavzaW.ac(context, target, reqBase);
            // The header area always opens the app at the widget's route.
            rv.setOnClickPendingIntent(R.id.rw_ust, uygulamaPi);

            // Dokunmatik hücreler widget'a yayın gönderir, diğerleri uygulamayı açar.
            int[] hucreId = new int[]{R.id.rw_h0, R.id.rw_h1, R.id.rw_h2, R.id.rw_h3, R.id.rw_h4};
            for (int i = 0; i < hucreId.length; i++) {
                // Without tap targets, all five cells open the app as well.
                if (!dokunmatikMi(ozet)) { rv.setOnClickPendingIntent(hucreId[i], uygulamaPi); continue; }
                // A unique data URI per class, id and cell keeps the five broadcast PendingIntents
                // distinct. The extras carry the id and the 1-based cell number to onReceive.
                Intent dokun = new Intent(context, getClass()).setAction("com.calnelia.ravza.RW_DOKUN")
                        .setData(android.net.Uri.parse("rw://" + getClass().getSimpleName() + "/" + id + "/" + (i + 1)))
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("hucre", i + 1);
                // FLAG_UPDATE_CURRENT refreshes the extras on each redraw. FLAG_IMMUTABLE stops
                // the intent from being altered by the launcher.
                rv.setOnClickPendingIntent(hucreId[i], PendingIntent.getBroadcast(context, reqBase + 1 + i, dokun,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            // Runs last, so a subclass's cell bindings override the defaults set above.
            hucreler(context, rv, id, ozet);
            return rv;
        }

        /** Alt sınıfların hücre görünümlerini doldurması için. */
        void hucreler(Context context, RemoteViews rv, int id, JSONObject ozet) {}

        /**
         * By default, tap targets depend only on the class and not on the summary. Kampanya and
         * Namazlar also check the summary.
         */
        boolean dokunmatikMi(JSONObject ozet) { return altDokunmatik(); }

        /**
         * Widgets that return true here get broadcast tap targets on all five cells.
         */
        boolean altDokunmatik() { return false; }

        /**
         * Returns true only when the tap changed state. That triggers the redraw, the stored tap
         * time and the delayed send in onReceive.
         */
        boolean dokun(Context context, int id, int hucre) { return false; }

        /**
         * Accessibility description of the bitmap, overridden by each widget with its translated
         * title.
         */
        String aciklama(Context context) { return "Ravza"; }

        // ── Yenileme ve dokunma yayınları ──

        @Override
        public void onReceive(final Context context, Intent intent) {
            // super dispatches the standard widget broadcasts first, such as onUpdate and
            // onDisabled. The custom actions are handled afterwards.
            super.onReceive(context, intent);
            String action = intent.getAction();
            // The refresh broadcast from RavzaW.YENILE runs its work off the main thread under
            // goAsync, and finish() runs after the try.
            if (RavzaW.YENILE.equals(action)) {
                final PendingResult result = goAsync();
                // The "ag" extra defaults to true. Passing false redraws from cached data without
                // a network refresh.
                final boolean ag = intent.getBooleanExtra("ag", true);
                new Thread(() -> {
                    try {
                        if (ag) RavzaW.tazele(context, false);
                        cizHepsi(context);
                    } catch (Throwable ignored) {}
                    result.finish();
                }).start();
                return;
            }
            // Any other action, including the standard ones already handled by super, stops here.
            if (!"com.calnelia.ravza.RW_DOKUN".equals(action)) return;
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            int hucre = intent.getIntExtra("hucre", 0);
            boolean degisti = false;
            // A throwing tap handler is treated as no change.
            try { degisti = dokun(context, id, hucre); } catch (Throwable ignored) {}
            if (!degisti) return;
            // Redraws only the tapped instance at once. A redraw of all widgets waits for the
            // queue send below.
            try { cizBir(context, AppWidgetManager.getInstance(context), id); } catch (Throwable ignored) {}
            // Stores the time of the last tap that changed state under "son_dokunus".
            RavzaW.p(context).edit().putLong("son_dokunus", System.currentTimeMillis()).apply();
            // Dokunuş önce cihazda işlenir; kuyruk kısa bir gecikmeyle arka planda gönderilir.
            final Context app = context.getApplicationContext();
            // The lock on the class guards the shared executor and the pending task across
            // receiver calls.
            synchronized (RwTaban.class) {
                if (GONDERICI == null) GONDERICI = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
                // Cancelling the pending send and scheduling a new one 1.2 s later sends a burst
                // of taps once, 1.2 s after the last one. Taps 0.5 s apart lead to a single send.
                if (BEKLEYEN_IS != null) BEKLEYEN_IS.cancel(false);
                BEKLEYEN_IS = GONDERICI.schedule(() -> {
                    try {
                        // Compares the queue length before and after sending. Only a shrink
                        // triggers the network refresh and the redraw of all widgets.
                        int once = RavzaW.bekleyen(app);
                        RavzaW.gonderKuyruk(app);
                        // Kuyruk azaldıysa veriyi tazele ve her şeyi yeniden çiz.
                        if (RavzaW.bekleyen(app) < once) {
                            RavzaW.tazele(app, true);
                            RavzaW.herseyiYenile(app, false);
                        }
                    } catch (Throwable ignored) {}
                }, 1200L, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        }

        /** Dokunuşları debounce ile toplayan tek arka plan gönderici. */
        static ScheduledExecutorService GONDERICI;
        /**
         * Handle of the most recently scheduled send, cancelled by the next tap when it has not
         * run yet.
         */
        static ScheduledFuture<?> BEKLEYEN_IS;

        /**
         * Widget içi canlı geri sayım: hedefe kalan süre sistem Chronometer'ı ile
         * akar; süre her çizimde yeniden hesaplanır.
         */
        static void sayac(RavzaW.WidgetCanvas wc, RemoteViews rv, long hedefMs, float xDp, float yDp, float sp, boolean orta) {
            // A non-positive target leaves the countdown hidden, as set in gorunum.
            if (hedefMs <= 0) return;
            int view = orta ? R.id.rw_sayac_orta : R.id.rw_sayac;
            // The chronometer base is elapsed time plus the time left. For a target 90 s ahead, it
            // shows 01:30 and counts down on the device without redrawing the bitmap.
            rv.setChronometer(view, SystemClock.elapsedRealtime() + (hedefMs - System.currentTimeMillis()), null, true);
            rv.setChronometerCountDown(view, true);
            rv.setTextViewTextSize(view, android.util.TypedValue.COMPLEX_UNIT_DIP, sp);
            // The dp offsets are turned to pixels with wc.d. The vertical offset adds wc.dy, so a
            // countdown drawn on a shifted content canvas keeps the same shift. The left padding
            // is 0 for the centred view.
            rv.setViewPadding(view, Math.max(0, orta ? 0 : (int) (xDp * wc.d)), Math.max(0, (int) ((yDp + wc.dy) * wc.d)), 0, 0);
            rv.setViewVisibility(view, View.VISIBLE);
        }
    }

    // ── Dini günler ──────────────────────────────────────────────────────────

    public static class DiniGun extends RwTaban {
        @Override String yol() { return "/kandil"; }

        @Override String aciklama(Context context) { return L("dini_gunler"); }

        @Override int[] boyut() { return new int[]{250, 150}; }

        /** {hedef zaman, akşam başlıyorsa 1}; gece varsa hedef o günün 18:00'i (İstanbul). */
        static long[] hedef(JSONObject g) {
            // An evening-start day has a non-empty "gece" value other than the text "null". Its
            // countdown targets 18:00 of that date in the Europe/Istanbul zone. Other days target
            // midnight of "tarih" in that zone.
            String gece = g.optString("gece", "");
            boolean aksam = !gece.isEmpty() && !"null".equals(gece);
            try {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("Europe/Istanbul"));
                // Returns {target time in ms, 1 if evening-start else 0}. For a date parsed at
                // local midnight, 18 hours are added for an evening start.
                return new long[]{df.parse(aksam ? gece : g.optString("tarih")).getTime() + (aksam ? 18L * 3600000L : 0L), aksam ? 1L : 0L};
            } catch (Exception e) {
                // An unparsable date returns null, and ciz skips that entry.
                return null;
            }
        }

        /** "yyyy-MM-dd" tarihini yerel biçimde yazar; çözülemezse olduğu gibi döner. */
        static String tarihYaz(String tarih) {
            try {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("Europe/Istanbul"));
                SimpleDateFormat cikti = new SimpleDateFormat("d MMMM EEE", Locale.getDefault());
                cikti.setTimeZone(df.getTimeZone());
                // Parses in the Istanbul zone and formats in the same zone, so the day shown
                // matches the stored date wherever the device is.
                tarih = cikti.format(df.parse(tarih));
            } catch (Exception ignored) {}
            return tarih;
        }

        @Override
        void ciz(Context context, RavzaW.WidgetCanvas wc, RemoteViews rv, int id, JSONObject ozet) {
            RavzaW.ust(wc, L("dini_gunler"), "", pad);
            JSONArray gunler = ozet != null ? ozet.optJSONArray("dini_gunler") : null;
            java.util.List<JSONObject> secili = new java.util.ArrayList<>();
            java.util.List<long[]> hedefler = new java.util.ArrayList<>();
            long simdi = System.currentTimeMillis();
            if (gunler != null) {
                // Takes at most four entries, in list order, that have not yet ended.
                for (int i = 0; i < gunler.length() && secili.size() < 4; i++) {
                    JSONObject g = gunler.optJSONObject(i);
                    if (g == null) continue;
                    long[] h = hedef(g); if (h == null) continue;
                    // An evening-start day ends 12 hours after its 18:00 start. A whole-day entry
                    // ends 24 hours after its midnight start.
                    long bitis = h[0] + (h[1] == 1 ? 12L : 24L) * 3600000L;
                    if (bitis <= simdi) continue;
                    secili.add(g); hedefler.add(h);
                }
            }
            // With nothing upcoming, the sign-in prompt is drawn in place of content.
            if (secili.isEmpty()) { misafir(wc, wc.h * 0.55f); return; }
            JSONObject g = secili.get(0);
            long[] h = hedefler.get(0);
            boolean aksam = h[1] == 1;
            float w = wc.w, hh = wc.h;
            // Geniş yüzeyde yan tarafta sonraki günler listelenir; dar yüzeyde başlık tam genişlikte kalır.
            boolean yanal = w > hh * 1.5f;
            // A side list is used when the width exceeds 1.5 times the height. The main text then
            // takes 55% of the width, and otherwise the full inner width.
            float icW = yanal ? w * 0.55f : w - pad * 2f;
            // Right-to-left canvases draw from the right edge with right-aligned text.
            float x = wc.rtl ? w - pad : pad;
            Paint.Align a = wc.rtl ? Paint.Align.RIGHT : Paint.Align.LEFT;
            float y = pad + 40f;
            TextPaint p;
            p = RavzaW.altinYazi(Math.min(20f, hh * 0.14f), RavzaW.SERIF, y - 18f, y);
            p.setTextAlign(a); p.setFakeBoldText(true);
            wc.cv.drawText(RavzaW.sigdir(g.optString("ad"), p, icW), x, y, p);
            p = RavzaW.yazi(10f, RavzaW.KREM_S, RavzaW.SANS);
            p.setTextAlign(a);
            wc.cv.drawText(RavzaW.sigdir(tarihYaz(g.optString("tarih")) + (aksam ? " · " + L("aksam_baslar") : ""), p, icW), x, y + 16f, p);
            long kalan = h[0] - simdi;
            int sign = kalan < 0 ? -1 : (kalan == 0 ? 0 : 1);
            // Worked example: 50 hours left shows "2 days 2 h", and 30 minutes left shows "1 h",
            // because hours are at least 1 under a day. Once started, the text reads "tonight" or
            // "today".
            String metin = sign <= 0 ? L(aksam ? "bu_gece" : "bugun") : (kalan / 86400000L > 0 ? L("gun_n", (int) (kalan / 86400000L)) + " " + L("saat_n", (int) ((kalan % 86400000L) / 3600000L)) : L("saat_n", (int) Math.max(1L, (kalan % 86400000L) / 3600000L)));
            float sy = y + 16f + Math.min(34f, wc.h * 0.22f) + 8f;
            p = RavzaW.altinYazi(Math.min(30f, wc.h * 0.2f), RavzaW.SANS_B, sy - 26f, sy);
            p.setTextAlign(a); wc.cv.drawText(RavzaW.sigdir(metin, p, icW), x, sy, p);
            // The "left" label appears only while the start is still ahead.
            if (sign > 0) { p = RavzaW.yazi(10f, RavzaW.KREM_S, RavzaW.SANS); p.setTextAlign(a); wc.cv.drawText(L("kaldi"), x, sy + 14f, p); }
            // Sonraki günler: geniş widget için yan liste.
            if (yanal && secili.size() > 1) {
                // The side list mirrors the main text: right-aligned at the right edge in LTR, and
                // left-aligned at the left edge in RTL.
                float sx = wc.rtl ? pad : w - pad;
                Paint.Align sa = wc.rtl ? Paint.Align.LEFT : Paint.Align.RIGHT;
                float sw = w * 0.38f;
                Paint ayrac = new Paint(Paint.ANTI_ALIAS_FLAG); ayrac.setColor(RavzaW.KREM_SS); ayrac.setStrokeWidth(1f);
                float lx = wc.rtl ? pad + sw + 6f : w - pad - sw - 6f;
                wc.cv.drawLine(lx, pad + 26f, lx, hh - pad, ayrac);
                p = RavzaW.yazi(9f, RavzaW.ALTIN, RavzaW.SANS_B); p.setTextAlign(sa); p.setLetterSpacing(0.06f);
                wc.cv.drawText(L("sonraki"), sx, pad + 34f, p);
                float satir = pad + 34f;
                // Up to three more entries, 26 px apart, each with its date and the whole days
                // until its start.
                for (int i = 1; i < secili.size() && i < 4; i++) {
                    satir += 26f;
                    p = RavzaW.yazi(10.5f, RavzaW.KREM, RavzaW.SANS_B); p.setTextAlign(sa);
                    wc.cv.drawText(RavzaW.sigdir(secili.get(i).optString("ad"), p, sw), sx, satir, p);
                    // Days are floored and not below 0, so an entry that has started but not ended
                    // shows 0 days.
                    long gun = Math.max(0, (hedefler.get(i)[0] - simdi) / 86400000L);
                    p = RavzaW.yazi(9f, RavzaW.KREM_S, RavzaW.SANS); p.setTextAlign(sa);
                    wc.cv.drawText(RavzaW.sigdir(tarihYaz(secili.get(i).optString("tarih")) + " · " + L("gun_n", (int) gun), p, sw), sx, satir + 12f, p);
                }
            }
        }

        /**
         * A fixed 30-minute refresh. It does not use the base's midnight rule.
         */
        @Override long sonraki(Context context) { return System.currentTimeMillis() + 30L * 60000L; }
    }

    /**
     * Shows the current clock time in the Asia/Riyadh zone, under a "LIVE" badge.
     */
    public static class KabeCanli extends RwTaban {
        @Override String yol() { return "/kabe-canli"; }

        @Override String aciklama(Context context) { return L("kabe_canli"); }

        @Override int[] boyut() { return new int[]{250, 110}; }

        @Override
        void ciz(Context context, RavzaW.WidgetCanvas wc, RemoteViews rv, int id, JSONObject ozet) {
            RavzaW.ust(wc, L("kabe_canli"), "", pad);
            float x = wc.rtl ? wc.w - pad : pad;
            Paint.Align a = wc.rtl ? Paint.Align.RIGHT : Paint.Align.LEFT;
            float by = pad + 6f;
            float bx = wc.rtl ? pad : wc.w - pad;
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG); bg.setColor(0xFFE0453A);
            Paint bt = RavzaW.yazi(9.5f, Color.WHITE, RavzaW.SANS_B); bt.setLetterSpacing(0.08f);
            // The badge width is the measured text plus 22 px, which leaves room for the dot
            // before the text.
            float bw = bt.measureText("LIVE") + 22f;
            RectF rct = wc.rtl ? new RectF(bx, by, bx + bw, by + 18f) : new RectF(bx - bw, by, bx, by + 18f);
            wc.cv.drawRoundRect(rct, 9f, 9f, bg);
            Paint nokta = new Paint(Paint.ANTI_ALIAS_FLAG); nokta.setColor(Color.WHITE); wc.cv.drawCircle(rct.left + 8f, rct.centerY(), 3f, nokta);
            wc.cv.drawText("LIVE", rct.left + 14f, rct.centerY() + 3.5f, bt);
            // A fixed Locale.US formatter keeps the time in ASCII digits whatever the device
            // language.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
            sdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Riyadh"));
            String saat = sdf.format(new Date());
            // Saat ve alt not aynı satıra taşmasın: önce saat için yükseklik ayrılır,
            // ardından alt not saatin altına ayrı bir baseline ile çizilir.
            float saatY = Math.min(wc.h - pad - 18f, pad + 30f + Math.min(40f, wc.h * 0.36f));
            // The clock baseline is the lower of the natural position and 18 px above the bottom
            // padding. A 110 px canvas gives min(78, 83.6) = 78, which leaves room for the note
            // line.
            TextPaint sp = RavzaW.altinYazi(Math.min(40f, wc.h * 0.36f), RavzaW.SANS_B, saatY - 32f, saatY); sp.setTextAlign(a);
            wc.cv.drawText(saat, x, saatY, sp);
            TextPaint alt = RavzaW.yazi(10f, RavzaW.KREM_S, RavzaW.SANS); alt.setTextAlign(a);
            wc.cv.drawText(RavzaW.sigdir(L("mekke_saati") + " · " + L("izle"), alt, wc.w - pad * 2f), x, Math.min(wc.h - 6f, saatY + 16f), alt);
        }

        /**
         * Redraws at the start of the next whole minute: at 125,000 ms it returns (2 + 1) × 60,000
         * = 180,000.
         */
        @Override long sonraki(Context context) { return (System.currentTimeMillis() / 60000L + 1L) * 60000L; }
    }
}
