package com.calnelia.ravza;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the widget provider list and the shared translation rows for the widgets. All members are
 * static and are set up once, in the static block, when the class is first initialized.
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

    /** Çeviri dizilerindeki dil sırası. */
    private static final String D[] = {
            "tr","en","ar","de","fr","it","nl","ru","ku","ja","zh"
    };
    /**
     * Keyed by the first argument of each row below, with the translations as the value. It is a
     * plain HashMap filled inside the static initializer. Class initialization completes before
     * any other thread can use the class, so any thread that reads it afterwards sees every row.
     */
    private static final Map<String, String[]> M = new HashMap<>();
    /**
     * Non-final. It is assigned 14f as the last step of the static block, after all rows are
     * added.
     */
    static float pad;

    static {
        // Each call gives a key and then exactly one string per entry of D, in D's order: tr, en,
        // ar, de, fr, it, nl, ru, ku, ja, zh. That is 11 strings per row. The column is the only
        // link between a string and its language. Adding a language to D means adding an argument
        // at the same position in every row. Inserting one in the middle of D would shift every
        // later column.
        m("kaldi","kaldı","left","متبقٍ","übrig","restant","mancano","resterend","осталось","maye","あと","剩余");
        m("kilinabilir","Namaz kılınabilir","Prayer can be performed","يمكن أداء الصلاة","Gebet möglich","Prière possible","Si può pregare","Gebed mogelijk","Можно совершать намаз","Nimêj dikare were kirin","礼拝できます","可以礼拜");
        m("kerahat","Kerahat","Makruh time","وقت الكراهة","Makruh-Zeit","Temps makruh","Tempo makruh","Makruh-tijd","Время макрух","Kerahet","マクルーフの時間","Makruh 时间");
        m("dk_kisa","dk","min","د","Min","min","min","min","мин","deq","分","分钟");
        // The placeholder sits at a different point in each language (before the noun in Turkish,
        // after "بعد" in Arabic, after "あと" in Japanese). Texts like this must be filled by
        // formatting with an int, never by concatenation. For example, 3 gives "3 gün kaldı" / "3
        // days left".
        m("gun_kaldi","%d gün kaldı","%d days left","بعد %d يومًا","noch %d Tage","dans %d jours","tra %d giorni","nog %d dagen","через %d дн.","%d roj mane","あと%d日","还有%d天");
        m("bu_gece","Bu gece","Tonight","الليلة","Heute Nacht","Ce soir","Stanotte","Vannacht","Сегодня ночью","Îşev","今夜","今夜");
        m("aksam_baslar","akşam başlar","begins at sunset","تبدأ مساءً","beginnt am Abend","commence au coucher","inizia al tramonto","begint bij zonsondergang","начинается вечером","êvarê dest pê dike","日没から","日落开始");
        m("kabe_canli","Kâbe Canlı","Kaaba Live","الكعبة مباشر","Kaaba live","Kaaba en direct","Kaaba in diretta","Kaaba live","Кааба онлайн","Kabe zindî","カアバ生中継","克尔白直播");
        m("mekke_saati","Mekke saati","Makkah time","توقيت مكة","Uhrzeit Mekka","Heure de La Mecque","Ora della Mecca","Tijd in Mekka","Время в Мекке","Dema Mekkeyê","マッカの時刻","麦加时间");
        m("izle","İzlemek için dokunun","Tap to watch","المس للمشاهدة","Zum Ansehen tippen","Touchez pour regarder","Tocca per guardare","Tik om te kijken","Нажмите, чтобы смотреть","Ji bo temaşe bitikîne","タップして視聴","点击观看");
        m("dini_gunler","Dinî Günler","Holy Days","الأيام المباركة","Heilige Tage","Jours bénis","Giorni santi","Heilige dagen","Святые дни","Rojên pîroz","聖なる日","宗教节日");
        m("sonraki","Sonra","Next","التالي","Danach","Ensuite","Poi","Daarna","Далее","Paşê","次","接下来");
        // This pairs with "dk_kisa" above. "saat_n" includes its own %d, while "dk_kisa" is only
        // the unit and has no placeholder, so they cannot be used the same way.
        m("saat_n","%d sa","%d h","%d س","%d Std","%d h","%d h","%d u","%d ч","%d st","%d時間","%d小时");
        m("kilit_kanal","Kilit ekranı vakit","Lock screen prayer time","وقت الصلاة على شاشة القفل","Gebetszeit auf Sperrbildschirm","Prière sur l'écran verrouillé","Preghiera sulla schermata di blocco","Gebedstijd op vergrendelscherm","Время намаза на экране блокировки","Dema nimêjê li ekrana kilîtê","ロック画面の礼拝時刻","锁屏礼拜时间");
        m("kilit_kanal_ac","Sıradaki vakit ve geri sayım, sessiz","Next prayer and countdown, silent","الصلاة التالية والعد التنازلي، صامت","Nächstes Gebet und Countdown, lautlos","Prochaine prière et compte à rebours, silencieux","Prossima preghiera e conto alla rovescia, silenzioso","Volgend gebed en aftellen, stil","Следующий намаз и отсчёт, без звука","Nimêja bê û jimartin, bêdeng","次の礼拝とカウントダウン（無音）","下一次礼拜与倒计时（静音）");
        // This row differs from "kaldi" in some columns, such as "verbleibend" vs "übrig" and "残り"
        // vs "あと". Changing one row does not change the other.
        m("kilit_kalan","kaldı","left","متبقٍ","verbleibend","restant","rimanenti","resterend","осталось","maye","残り","剩余");
        m("kilit_kerahat_alt","Bu vakitte namaz kılınmaz","Prayer is not performed now","لا تُصلّى الصلاة في هذا الوقت","Jetzt wird nicht gebetet","On ne prie pas maintenant","Ora non si prega","Nu wordt niet gebeden","Сейчас намаз не совершается","Niha nimêj nayê kirin","今は礼拝を行いません","此时不礼拜");
        m("kilit_gizle","Bugün gizle","Hide today","إخفاء اليوم","Heute ausblenden","Masquer aujourd'hui","Nascondi oggi","Vandaag verbergen","Скрыть сегодня","Îro veşêre","今日は非表示","今天隐藏");
        m("once_metin","%d dk sonra ezan okunacak","Adhan in %d min","الأذان بعد %d دقيقة","Adhan in %d Min.","Adhan dans %d min","Adhan tra %d min","Adhan over %d min","Азан через %d мин","Ezan piştî %d deqe","あと%d分でアザーン","%d 分钟后宣礼");
        m("sessiz_baslik","Namaz vakti: telefon titreşimde","Prayer time: phone on vibrate","وقت الصلاة: الهاتف على الاهتزاز","Gebetszeit: Telefon auf Vibration","Heure de prière : téléphone en vibreur","Ora della preghiera: telefono in vibrazione","Gebedstijd: telefoon op trillen","Время намаза: телефон на вибрации","Dema nimêjê: telefon li ser lerzînê","礼拝時間：マナーモード","礼拜时间：手机已震动");
        // Every column carries exactly one %s and no other placeholder. Callers pass a single
        // string, for example "18:42" → "Back to sound at 18:42".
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
        // In Turkish the "." after %d makes the number an ordinal. For example, 5 gives "Ramazan ·
        // 5. gün", and the dot must stay right after the placeholder.
        m("ramazan_gun","Ramazan · %d. gün","Ramadan · day %d","رمضان · اليوم %d","Ramadan · Tag %d","Ramadan · jour %d","Ramadan · giorno %d","Ramadan · dag %d","Рамадан · день %d","Remezan · roja %d","ラマダン %d日目","斋月第%d天");
        m("iftara","İftara","To iftar","حتى الإفطار","Bis Iftar","Jusqu'à l'iftar","All'iftar","Tot iftar","До ифтара","Heta fitarê","イフタールまで","距开斋");
        m("imsaka","İmsaka","To imsak","حتى الإمساك","Bis Imsak","Jusqu'à l'imsak","All'imsak","Tot imsak","До имсака","Heta imsakê","イムサークまで","距封斋");
        m("iftar","İftar","Iftar","الإفطار","Iftar","Iftar","Iftar","Iftar","Ифтар","Fitar","イフタール","开斋");
        m("kampanya","Kampanya Zikirmatiği","Campaign Counter","عدّاد الحملة","Kampagnenzähler","Compteur de campagne","Contatore campagna","Campagneteller","Счётчик кампании","Jimêrka kampanyayê","キャンペーン数珠","活动计数");
        // Every column has one %d for the goal count. For example, 33 gives "Today's goal 33".
        m("bugunku_hedef","Bugünkü hedefim %d","Today's goal %d","هدفي اليوم %d","Heutiges Ziel %d","Objectif du jour %d","Obiettivo di oggi %d","Doel vandaag %d","Цель на сегодня %d","Armanca îro %d","今日の目標 %d","今日目标 %d");
        m("ummet","Ümmetin toplamı","Ummah total","مجموع الأمة","Umma gesamt","Total de l'Oumma","Totale Umma","Totaal oemma","Всего у уммы","Giştiya ummetê","ウンマ合計","全体总计");
        m("lig_yazilir","kampanyaya ve lige yazılır","counts for campaign & league","تُحتسب في الحملة والدوري","zählt für Kampagne & Liga","compte pour campagne et ligue","conta per campagna e lega","telt voor campagne en competitie","в кампанию и лигу","ji bo kampanya û lîgê","キャンペーンとリーグに加算","计入活动和联赛");
        // The app name appears literally inside this text in every language, and also in
        // "konum_yok". Renaming the app means editing these strings as well as the "ravza" row.
        m("giris","Ravza'yı açıp giriş yapın","Open Ravza and sign in","افتح روضة وسجّل الدخول","Ravza öffnen und anmelden","Ouvrez Ravza et connectez-vous","Apri Ravza e accedi","Open Ravza en log in","Откройте Ravza и войдите","Ravza veke û têkeve","Ravzaを開いてログイン","打开Ravza并登录");
        m("dokun_isaretle","Dokun, kıldım işaretle","Tap to mark as prayed","اضغط لتسجيل الصلاة","Tippen = gebetet","Touchez : prière faite","Tocca: preghiera fatta","Tik: gebeden","Нажмите: совершено","Bitikîne: min kir","タップで記録","点击标记已礼");
        m("seri","%d gün seri","%d-day streak","سلسلة %d يومًا","%d Tage in Folge","Série de %d jours","Serie di %d giorni","%d dagen op rij","Серия %d дн.","%d roj li pey hev","%d日連続","连续%d天");
        m("cuma_namazina","Cuma namazına","To Friday prayer","حتى صلاة الجمعة","Bis zum Freitagsgebet","Jusqu'à la prière du vendredi","Alla preghiera del venerdì","Tot het vrijdaggebed","До пятничного намаза","Heta nimêja înê","金曜礼拝まで","距主麻礼拜");
        m("gun_n","%d gün","%d days","%d يوم","%d Tage","%d jours","%d giorni","%d dagen","%d дн.","%d roj","%d日","%d天");
        m("bugun_cuma","Bugün Cuma","Today is Friday","اليوم الجمعة","Heute ist Freitag","C'est vendredi","Oggi è venerdì","Vandaag is het vrijdag","Сегодня пятница","Îro în e","今日は金曜日","今天是主麻日");
        m("cuma_sunnet","Kehf · Salâvat · Gusül","Al-Kahf · Salawat · Ghusl","الكهف · الصلاة على النبي · الغسل","Al-Kahf · Salawat · Ghusl","Al-Kahf · Salawat · Ghusl","Al-Kahf · Salawat · Ghusl","Al-Kahf · Salawat · Ghusl","Аль-Кахф · Салават · Гусль","Kehf · Selawat · Xusl","カフフ章・サラワート・グスル","山洞章 · 赞圣 · 大净");
        m("cuma_hatirlat","Cuma sünnetleri","Friday sunnahs","سنن الجمعة","Sunna des Freitags","Sunnas du vendredi","Sunna del venerdì","Soenna's van vrijdag","Сунны пятницы","Sunnetên înê","金曜日のスンナ","主麻圣行");
        // %d is a count of juz left, not pages. Page numbers use the "sayfa" row below.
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
        // The texts are identical to "gun_kaldi" on every column. The two keys are separate rows,
        // so editing one leaves the other unchanged.
        m("kaldi_gun","%d gün kaldı","%d days left","بعد %d يومًا","noch %d Tage","dans %d jours","tra %d giorni","nog %d dagen","через %d дн.","%d roj mane","あと%d日","还有%d天");
        m("dokun_say","Dokun, say","Tap to count","اضغط للعد","Tippen zum Zählen","Touchez pour compter","Tocca per contare","Tik om te tellen","Нажмите для счёта","Bitikîne, bijmêre","タップでカウント","点击计数");
        m("zikirmatik","Zikirmatik","Tasbih","المسبحة","Tasbih","Tasbih","Tasbih","Tasbih","Тасбих","Tesbîh","タスビーフ","赞念");
        m("tesbihat","Namaz tesbihatı","Post-prayer tasbih","تسبيحات بعد الصلاة","Tasbih nach dem Gebet","Tasbih après la prière","Tasbih dopo la preghiera","Tasbih na het gebed","Тасбих после намаза","Tesbîhata nimêjê","礼拝後のタスビーフ","礼拜后赞念");
        m("tamam","Allah kabul etsin","May Allah accept it","تقبّل الله","Möge Allah es annehmen","Qu'Allah l'accepte","Che Allah lo accetti","Moge Allah het aanvaarden","Да примет Аллах","Xwedê qebûl bike","アッラーが受け入れますように","愿安拉接受");
        // %.1f needs a float or double argument, and it keeps one decimal digit. For example, 1.26
        // becomes "1.3 km". The decimal mark follows the Locale used when formatting, so the same
        // value may come out as "1,3 km".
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
        // Only the Arabic column differs. The row still lists all 11 columns, so the position of
        // each language stays the same as in every other row.
        m("ravza", "Ravza", "Ravza", "روضة", "Ravza", "Ravza", "Ravza", "Ravza", "Ravza", "Ravza", "Ravza", "Ravza");
        // Assigned only after every row has been added, so the whole table and this value become
        // visible together once initialization ends.
        pad = 14f;
    }
}
