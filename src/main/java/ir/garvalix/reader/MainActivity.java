/*
 * Builds and drives a Quran reading screen entirely in code. The activity loads QuranData on a
 * single background thread. After that, build() tears down and recreates the whole view tree for
 * one of five tabs (reader, index, search, library, settings) whenever the tab or a visible
 * setting changes. Playback runs through AudioController: startVerse fixes the current verse and
 * phase, playPhase starts the audio, and completedAudio decides the next step. Settings,
 * bookmarks, notes and the reading log live in the activity's SharedPreferences. Results posted
 * back to the main Handler check the destroyed flag, and searches also check a generation counter,
 * so late results are dropped.
 */
package ir.garvalix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All screen state is held in fields. View references are replaced on each build(), so callbacks
 * that run later read the fields instead of holding on to older views.
 */
public class MainActivity extends Activity {
 /**
  * Main-thread handler used for the ticker, the sleep timer, the search debounce and delivering
  * background results to the UI.
  */
 private final Handler ui=new Handler(Looper.getMainLooper());
 /**
  * A single worker thread, so the data load, searches and tafsir loads run one after another
  * rather than in parallel.
  */
 private final ExecutorService work=Executors.newSingleThreadExecutor();
 /**
  * data stays null until the background load in onCreate finishes and build() is first called.
  */
 private SharedPreferences prefs; private QuranData data; private AudioController audio; private Typeface quranFont;
 private LinearLayout root,body,readerContent; private ScrollView readerScroll; private SeekBar seek; private TextView subtitle,playerLabel,playerTime,playButton;
 /**
  * pageVerses is filled by reader() and verseCards by renderVerses in the same order, so index i
  * in one matches index i in the other for markActive and scrollToCurrent. Bookmarks hold verse
  * ids as strings, the form stored in preferences. dialogs lists open dialogs so onDestroy can
  * dismiss them.
  */
 private final ArrayList<View> verseCards=new ArrayList<>(); private final ArrayList<QuranData.Verse> pageVerses=new ArrayList<>(); private final HashSet<String> bookmarks=new HashSet<>(); private final ArrayList<Dialog> dialogs=new ArrayList<>();
 /**
  * onCreate clamps page to 1..604 and currentId to 1..6236. tab picks the screen in build(): 0
  * reader, 1 index, 2 search, 3 library, 4 settings. mode is 0 for recitation, 1 for spoken
  * translation, 2 for recitation then translation. round counts plays of the current verse against
  * repeat, and a rangeStart of 0 means no repeat range.
  */
 private int page=1,currentId=1,reciter=0,translation=0,fontSize=30,translationSize=17,tab=0,repeat=1,round=0,mode=0,rangeStart=0,rangeEnd=0;
 /**
  * foreground gates startVerse and completedAudio, so a completion or tap cannot start a verse
  * while the activity is stopped. destroyed guards posted callbacks. persianPhase selects the
  * translation audio edition, singleVerse stops after one verse, seeking pauses ticker updates
  * during a drag, and turning blocks overlapping page turns. downX/downY hold the touch-down point
  * for swipe detection.
  */
 private final int gold=Color.rgb(194,159,86); private int bg,card,ink,muted,accent,highlight,line; private boolean dark=false,showTranslation=true,animated=true,foreground=false,destroyed=false,persianPhase=false,singleVerse=false,seeking=false,turning=false; private float speed=1f, downX, downY;
 /**
  * searchGeneration is bumped by each new query, by tab changes and by onDestroy; a search whose
  * captured generation no longer matches is discarded. searchQuery keeps the last query so the
  * search tab can restore it after a rebuild.
  */
 private int searchGeneration=0; private String searchQuery="";
 /**
  * Uptime millisecond at which the sleep timer fires, or 0 when none is set; audioOptions shows
  * the timer as active when nonzero.
  */
 private long sleepAt=0;
 /**
  * Runs at sleepAt on the main handler and resets sleepAt, so the options sheet stops showing the
  * timer as active.
  */
 private final Runnable sleepTask=()->{stop();sleepAt=0;toast("زمان استراحت رسید؛ پخش متوقف شد");};
 /**
  * Refreshes the seek bar and time label every 500 ms while the activity is in the foreground,
  * rescheduling itself; onStart starts it and onStop removes it. The max is kept at least 1 so a
  * duration of 0 still gives a valid bar. Values and text are set only when they changed.
  */
 private final Runnable ticker=new Runnable(){@Override public void run(){if(destroyed)return;if(audio!=null&&seek!=null&&!seeking){int d=Math.max(1,audio.duration()),p=audio.position();if(seek.getMax()!=d)seek.setMax(d);if(seek.getProgress()!=p)seek.setProgress(p);String label=time(p)+" / "+time(audio.duration());if(!label.contentEquals(playerTime.getText()))playerTime.setText(label);}if(foreground)ui.postDelayed(this,500);}};
 /**
  * Restores saved state with each value clamped into its range; for example, a stored font of 60
  * becomes 52. A loading label shows while QuranData is built on the worker. On success, the
  * result is applied on the main thread. If the saved verse is not on the saved page, the first
  * verse of that page becomes current, and then build() draws the UI. A load failure replaces the
  * label with an error message. The audio listener shows the verse caption for the playing state
  * and refreshes the play button and highlight.
  */
 @Override public void onCreate(Bundle b){super.onCreate(b);prefs=getPreferences(MODE_PRIVATE);page=clamp(prefs.getInt("page",1),1,604);currentId=clamp(prefs.getInt("verse",1),1,6236);reciter=clamp(prefs.getInt("reciter",0),0,AudioController.NAMES.length-1);translation=clamp(prefs.getInt("translation",0),0,1);fontSize=clamp(prefs.getInt("font",30),22,52);translationSize=clamp(prefs.getInt("translationSize",17),14,26);dark=prefs.getBoolean("dark",false);showTranslation=prefs.getBoolean("showTranslation",true);animated=prefs.getBoolean("animated",true);repeat=clamp(prefs.getInt("repeat",1),1,10);mode=clamp(prefs.getInt("mode",0),0,2);speed=prefs.getFloat("speed",1f);rangeStart=prefs.getInt("rangeStart",0);rangeEnd=prefs.getInt("rangeEnd",0);bookmarks.addAll(prefs.getStringSet("bookmarks",new HashSet<String>()));quranFont=Typeface.createFromAsset(getAssets(),"UthmanicHafs.ttf");audio=new AudioController(this,new AudioController.Listener(){@Override public void state(String state,boolean playing){if(destroyed)return;if(playerLabel!=null)playerLabel.setText(state.equals("در حال پخش")?audioCaption():state);if(playButton!=null)playButton.setText(playing?"مکث  Ⅱ":"پخش  ▶");markActive(playing);}@Override public void completed(){completedAudio();}});audio.speed(speed);colors();root=column();root.setBackgroundColor(bg);setContentView(root);final TextView loading=text("همراه قرآن\nدر حال آماده‌سازی کتابخانه…",22,accent);loading.setGravity(Gravity.CENTER);root.addView(loading,new LinearLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));work.execute(()->{try{final QuranData loadedData=new QuranData(this);ui.post(()->{if(!destroyed){data=loadedData;if(data.verse(currentId).page!=page)currentId=data.page(page).get(0).id;build();}});}catch(Exception ignored){ui.post(()->{if(!destroyed)loading.setText("بارگذاری متن قرآن انجام نشد؛ برنامه را دوباره نصب کنید");});}});}
 /**
  * clamp(0,1,604) gives 1 and clamp(700,1,604) gives 604. dp scales by screen density: at density
  * 2.0, dp(46) is 92 pixels, rounded.
  */
 private static int clamp(int v,int lo,int hi){return Math.max(lo,Math.min(hi,v));}private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}
 /**
  * Maps each ASCII digit to its Persian counterpart, e.g. 255 becomes "۲۵۵"; a minus sign passes
  * through unchanged.
  */
 private String num(int n){String s=Integer.toString(n);return s.replace('0','۰').replace('1','۱').replace('2','۲').replace('3','۳').replace('4','۴').replace('5','۵').replace('6','۶').replace('7','۷').replace('8','۸').replace('9','۹');}
 /**
  * time formats milliseconds as minutes and seconds: 125000 gives "02:05", and minutes are not
  * wrapped, so 3725000 gives "62:05". chapterName takes a 1-based surah number and reads chapters
  * at index surah-1.
  */
 private String time(int ms){return String.format(Locale.US,"%02d:%02d",ms/60000,(ms/1000)%60);}private String chapterName(int surah){return data.chapters.get(surah-1).name;}
 /**
  * Sets the palette fields from the dark flag. Views read these fields when created, so a change
  * shows only after build(). In light mode the light-status-bar flag gives dark status icons on
  * the pale background.
  */
 private void colors(){bg=Color.parseColor(dark?"#101C1B":"#F6F5EF");card=Color.parseColor(dark?"#1B2C29":"#FFFFFF");ink=Color.parseColor(dark?"#ECF2E9":"#203B34");muted=Color.parseColor(dark?"#A7BDB5":"#73847C");accent=Color.parseColor(dark?"#8DD8BC":"#165B49");line=Color.parseColor(dark?"#30463F":"#E4E9E1");highlight=Color.parseColor(dark?"#315749":"#E9F4E7");getWindow().setStatusBarColor(bg);getWindow().setNavigationBarColor(card);getWindow().getDecorView().setSystemUiVisibility(dark?0:View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);}
 /**
  * bordered adds a 1dp stroke in the given color over shape's rounded fill; radii are given in dp.
  */
 private GradientDrawable shape(int color,float radius){GradientDrawable g=new GradientDrawable();g.setColor(color);g.setCornerRadius(dp(radius));return g;}private GradientDrawable bordered(int color,int stroke,float radius){GradientDrawable g=shape(color,radius);g.setStroke(dp(1),stroke);return g;}
 /**
  * Both containers are forced right-to-left, so children are laid out from the right regardless of
  * the device locale.
  */
 private LinearLayout column(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);l.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);return l;}private LinearLayout row(){LinearLayout l=new LinearLayout(this);l.setGravity(Gravity.CENTER_VERTICAL);l.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);return l;}
 /**
  * text() uses right alignment and first-strong RTL direction so Persian and Arabic lines start at
  * the right; bold() and pad() build on it.
  */
 private TextView text(String s,int sp,int color){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(color);t.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);t.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);t.setLineSpacing(dp(3),1.1f);return t;}private TextView bold(String s,int sp,int color){TextView t=text(s,sp,color);t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;}private void pad(View v,int h,int vert){v.setPadding(dp(h),dp(vert),dp(h),dp(vert));}
 /**
  * Clickable label used as the common button: a ripple in the highlight color over a rounded card
  * shape, with a 46dp minimum height for touch.
  */
 private TextView action(String label,Runnable action){TextView t=bold(label,13,accent);t.setGravity(Gravity.CENTER);pad(t,12,10);t.setMinHeight(dp(46));t.setBackground(new RippleDrawable(ColorStateList.valueOf(highlight),shape(card,14),null));t.setOnClickListener(v->action.run());return t;}
 /**
  * weighted gives the child width 0 and weight 1, so siblings added this way share the row
  * equally. gap adds a 1px-wide spacer of the given height.
  */
 private void weighted(LinearLayout parent,View v){parent.addView(v,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));}private void gap(LinearLayout parent,int h){parent.addView(new View(this),new LinearLayout.LayoutParams(1,dp(h)));}private void divider(LinearLayout parent){View v=new View(this);v.setBackgroundColor(line);parent.addView(v,new LinearLayout.LayoutParams(MATCH_PARENT,dp(1)));}
 /**
  * box is a padded, bordered card. addBox adds a child at full width with a 12dp bottom margin
  * between cards.
  */
 private LinearLayout box(){LinearLayout l=column();pad(l,16,14);l.setBackground(bordered(card,line,18));return l;}private void addBox(LinearLayout parent,View child){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);p.bottomMargin=dp(12);parent.addView(child,p);}
 /**
  * track records a dialog until it is dismissed, so onDestroy can close what is still open; it
  * replaces any dismiss listener set earlier. save writes the settings fields in one apply,
  * passing a copy of bookmarks rather than the live set.
  */
 private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}private AlertDialog.Builder alert(){return new AlertDialog.Builder(this,dark?android.R.style.Theme_Material_Dialog_Alert:android.R.style.Theme_Material_Light_Dialog_Alert);}private <T extends Dialog> T track(T dialog){dialogs.add(dialog);dialog.setOnDismissListener(d->dialogs.remove(dialog));return dialog;}private void save(){prefs.edit().putInt("page",page).putInt("verse",currentId).putInt("rangeStart",rangeStart).putInt("rangeEnd",rangeEnd).putInt("reciter",reciter).putInt("translation",translation).putInt("font",fontSize).putInt("translationSize",translationSize).putBoolean("dark",dark).putBoolean("showTranslation",showTranslation).putBoolean("animated",animated).putInt("repeat",repeat).putInt("mode",mode).putFloat("speed",speed).putStringSet("bookmarks",new HashSet<>(bookmarks)).apply();}
 /**
  * Rebuilds the whole screen. Reader view references are cleared first, so the ticker, markActive
  * and scrollToCurrent skip views that are gone, and turning is reset so a new page turn can
  * start. The body is filled by the tab method chosen from tab. The five bottom buttons switch tab
  * and bump searchGeneration, so a pending search result is not applied to the new screen. The
  * theme button flips dark and rebuilds to apply the new palette.
  */
 private void build(){colors();verseCards.clear();readerScroll=null;seek=null;playerLabel=null;playButton=null;turning=false;root=column();root.setBackgroundColor(bg);setContentView(root);LinearLayout header=row();pad(header,20,10);TextView menu=action("☰",()->menu());menu.setTextSize(24);menu.setContentDescription("منو");header.addView(menu,new LinearLayout.LayoutParams(dp(48),dp(48)));LinearLayout names=column();pad(names,12,0);names.addView(bold("همراه قرآن",23,ink));subtitle=text("بخوان، بشنو، تدبّر کن",11,muted);names.addView(subtitle);weighted(header,names);TextView theme=action(dark?"☀":"☾",()->{dark=!dark;save();build();});theme.setTextSize(25);theme.setContentDescription("تغییر حالت روز و شب");header.addView(theme,new LinearLayout.LayoutParams(dp(48),dp(48)));root.addView(header);body=column();root.addView(body,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));if(tab==0)reader();else if(tab==1)index();else if(tab==2)search();else if(tab==3)library();else settings();LinearLayout nav=row();pad(nav,8,7);nav.setBackgroundColor(card);divider(root);String[] labels={"مطالعه","فهرست","جست‌وجو","کتابخانه","تنظیمات"};String[] icons={"۞","☷","⌕","☆","⚙"};for(int i=0;i<5;i++){LinearLayout b=column();b.setGravity(Gravity.CENTER);pad(b,2,4);if(tab==i)b.setBackground(shape(highlight,14));TextView ti=text(icons[i],23,tab==i?accent:muted);ti.setGravity(Gravity.CENTER);TextView tl=bold(labels[i],10,tab==i?accent:muted);tl.setGravity(Gravity.CENTER);b.addView(ti);b.addView(tl);b.setContentDescription(labels[i]);final int target=i;b.setOnClickListener(v->{tab=target;searchGeneration++;build();});weighted(nav,b);}root.addView(nav);}
 /**
  * Wraps a padded column in a ScrollView that fills the body, and returns the column for callers
  * to fill.
  */
 private LinearLayout scrollingBody(){ScrollView sv=new ScrollView(this);sv.setFillViewport(true);sv.setClipToPadding(false);LinearLayout l=column();pad(l,18,12);sv.addView(l);body.addView(sv,new LinearLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));return l;}
 /**
  * pageVerses is loaded from data.page(page). The header card shows the juz and surah of the
  * page's first verse, and tapping it opens that surah's verse list.
  */
 private void reader(){pageVerses.clear();pageVerses.addAll(data.page(page));FrameLayout hero=new FrameLayout(this);hero.setBackground(shape(Color.parseColor("#164F41"),22));hero.setClipToOutline(true);hero.addView(new OrnamentView(this),new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));LinearLayout hl=column();pad(hl,20,16);hl.addView(text("قــرآن کــریــم     /     جزء "+num(pageVerses.get(0).juz),11,Color.parseColor("#C9D9BD")));TextView sur=text(chapterName(pageVerses.get(0).surah),31,Color.WHITE);sur.setTypeface(quranFont);hl.addView(sur);gap(hl,3);hl.addView(text("صفحهٔ "+num(page)+" از ۶۰۴  •  ترجمهٔ "+(translation==0?"فولادوند":"مکارم شیرازی"),11,Color.parseColor("#DBE8DF")));hero.addView(hl);hero.setOnClickListener(v->chapterVerses(pageVerses.get(0).surah));LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(122));hp.setMargins(dp(18),dp(4),dp(18),dp(10));body.addView(hero,hp);
// readerScroll takes the remaining height between header and controls. turnPage also checks its
// identity to detect that the reader was rebuilt mid-animation.
readerScroll=new ScrollView(this);readerScroll.setFillViewport(true);readerScroll.setClipToPadding(false);readerScroll.setPadding(dp(18),0,dp(18),0);readerContent=column();readerScroll.addView(readerContent);body.addView(readerScroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
// Page navigation and the player sit below the verses. The play button and label reflect whether
// audio is already playing when the reader is rebuilt. While the thumb is held, seeking stops the
// ticker from overwriting the position, and the seek is sent only on release.
renderVerses();LinearLayout nav=row();pad(nav,18,3);weighted(nav,action("‹  صفحهٔ قبل",()->turnPage(-1)));weighted(nav,action(num(page)+" / ۶۰۴",()->jump()));weighted(nav,action("صفحهٔ بعد  ›",()->turnPage(1)));body.addView(nav);LinearLayout player=column();pad(player,18,6);player.setBackgroundColor(card);LinearLayout pr=row();playerLabel=text(audio.isPlaying()?audioCaption():"تلاوت با "+AudioController.NAMES[reciter],12,ink);playerLabel.setMaxLines(2);weighted(pr,playerLabel);pr.addView(action("تنظیم صوت",()->audioOptions()));player.addView(pr);LinearLayout controls=row();weighted(controls,action("آیهٔ قبل",()->playRelative(-1)));playButton=action(audio.isPlaying()?"مکث  Ⅱ":"پخش  ▶",()->toggle());playButton.setBackground(shape(accent,14));playButton.setTextColor(dark?bg:Color.WHITE);weighted(controls,playButton);weighted(controls,action("آیهٔ بعد",()->playRelative(1)));player.addView(controls);LinearLayout seekLine=row();seek=new SeekBar(this);seek.setProgressTintList(ColorStateList.valueOf(accent));seek.setThumbTintList(ColorStateList.valueOf(accent));weighted(seekLine,seek);playerTime=text("00:00 / 00:00",10,muted);playerTime.setTextDirection(View.TEXT_DIRECTION_LTR);seekLine.addView(playerTime);player.addView(seekLine);seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar b,int p,boolean fromUser){}public void onStartTrackingTouch(SeekBar b){seeking=true;}public void onStopTrackingTouch(SeekBar b){audio.seek(b.getProgress());seeking=false;}});body.addView(player);markActive(audio.isPlaying());}
 /**
  * Creates one card per verse in pageVerses order and adds it to verseCards so indices match. The
  * star toggles the bookmark, re-renders the cards and reapplies the highlight, since new cards
  * start unmarked. Tapping the Arabic text starts playback there, in the translation phase when
  * mode is 1; long presses open the verse menu. A note marker appears only when a nonempty note is
  * stored. The last button logs the page as read.
  */
 private void renderVerses(){readerContent.removeAllViews();verseCards.clear();for(QuranData.Verse v:pageVerses){LinearLayout card=box();LinearLayout top=row();weighted(top,bold("آیهٔ "+num(v.ayah)+"  ·  "+chapterName(v.surah),11,muted));TextView star=action(bookmarks.contains(""+v.id)?"★":"☆",()->{toggleBookmark(v.id);renderVerses();markActive(audio.isPlaying());});star.setTextColor(gold);star.setContentDescription("نشانک آیهٔ "+v.key());top.addView(star,new LinearLayout.LayoutParams(dp(44),dp(42)));TextView more=action("⋮",()->verseMenu(v));more.setTextSize(24);more.setContentDescription("امکانات آیهٔ "+v.key());top.addView(more,new LinearLayout.LayoutParams(dp(42),dp(42)));card.addView(top);TextView ar=text(v.arabic,fontSize,ink);ar.setTypeface(quranFont);ar.setTextDirection(View.TEXT_DIRECTION_RTL);ar.setLineSpacing(dp(12),1.15f);pad(ar,0,12);card.addView(ar);ar.setOnClickListener(x->startVerse(v.id,mode==1,false));ar.setOnLongClickListener(x->{verseMenu(v);return true;});if(showTranslation){divider(card);TextView tr=text(v.translation(translation),translationSize,muted);tr.setLineSpacing(dp(6),1.12f);pad(tr,0,12);card.addView(tr);tr.setOnLongClickListener(x->{verseMenu(v);return true;});}String own=prefs.getString("note_"+v.id,"");if(!own.isEmpty()){TextView n=text("✎  یادداشت شما",11,gold);n.setOnClickListener(x->note(v));card.addView(n);}addBox(readerContent,card);verseCards.add(card);}addBox(readerContent,action("✓  این صفحه را خواندم",()->{markRead();toast("مطالعهٔ امروز ثبت شد");}));}
 // Outlines the current verse in gold; while playing it is also filled with the highlight color.
 private void markActive(boolean playing){if(tab!=0)return;for(int i=0;i<verseCards.size();i++){boolean activeVerse=pageVerses.get(i).id==currentId;verseCards.get(i).setBackground(bordered(playing&&activeVerse?highlight:card,activeVerse?gold:line,18));}}
 /**
  * Posted so that layout has run and getTop returns the card's real offset. readerScroll is
  * checked again inside, because a rebuild before the post runs may have cleared it.
  */
 private void scrollToCurrent(){if(readerScroll==null)return;readerScroll.post(()->{if(readerScroll==null)return;for(int i=0;i<pageVerses.size()&&i<verseCards.size();i++)if(pageVerses.get(i).id==currentId)readerScroll.smoothScrollTo(0,verseCards.get(i).getTop());});}
 /**
  * Stops playback, moves to the verse's page on the reader tab, saves, rebuilds, then scrolls to
  * the verse card.
  */
 private void showVerse(int id){stop();currentId=id;page=data.verse(id).page;tab=0;save();build();scrollToCurrent();}
 /**
  * Ignored while a turn is running, past the first or last page, or off the reader. Without
  * animation, the page changes and the screen rebuilds at once. Otherwise the old scroll view
  * rotates and fades out over 150 ms. Its end action gives up if the activity is gone, the tab
  * changed or readerScroll is no longer that view. If not, it loads the page and slides the new
  * view in from the opposite side over 240 ms. turning is cleared by build() or on the give-up
  * path.
  */
 private void turnPage(final int dir){if(turning||page+dir<1||page+dir>604||readerScroll==null)return;stop();turning=true;if(!animated){page+=dir;currentId=data.page(page).get(0).id;save();build();return;}final ScrollView old=readerScroll;old.setCameraDistance(dp(8000));old.setPivotX(dir>0?old.getWidth():0);old.animate().rotationY(17*dir).translationX(dp(65*dir)).alpha(0f).setDuration(150).setInterpolator(new AccelerateInterpolator()).withEndAction(()->{if(destroyed||tab!=0||readerScroll!=old){turning=false;return;}page+=dir;currentId=data.page(page).get(0).id;save();build();readerScroll.setTranslationX(dp(-65*dir));readerScroll.setRotationY(-17*dir);readerScroll.setAlpha(0f);readerScroll.setCameraDistance(dp(8000));readerScroll.animate().translationX(0f).rotationY(0f).alpha(1f).setDuration(240).setInterpolator(new DecelerateInterpolator()).start();}).start();}
/**
 * The filter keeps chapters whose normalized name contains the normalized text, or whose number
 * equals QuranData.digits of it; an empty filter keeps every chapter. The surahs button clears the
 * body and redraws this list. Tapping a row opens its verses.
 */
private void index(){subtitle.setText("۱۱۴ سوره  ·  ۳۰ جزء");LinearLayout top=row();pad(top,18,8);weighted(top,action("سوره‌ها",()->{body.removeAllViews();index();}));weighted(top,action("جزءها",()->juzIndex()));body.addView(top);EditText filter=input("نام یا شمارهٔ سوره…");LinearLayout.LayoutParams fp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(52));fp.setMargins(dp(18),0,dp(18),dp(8));body.addView(filter,fp);ListView list=list(body);final ArrayList<QuranData.Chapter> ch=new ArrayList<>(data.chapters);BaseAdapter a=new BaseAdapter(){public int getCount(){return ch.size();}public Object getItem(int p){return ch.get(p);}public long getItemId(int p){return ch.get(p).id;}public View getView(int p,View v,ViewGroup parent){QuranData.Chapter s=ch.get(p);LinearLayout r=row();pad(r,20,13);TextView num=bold(num(s.id),15,accent);num.setGravity(Gravity.CENTER);num.setBackground(shape(highlight,12));r.addView(num,new LinearLayout.LayoutParams(dp(44),dp(44)));LinearLayout c=column();pad(c,14,0);c.addView(bold(s.name,19,ink));c.addView(text(num(s.count)+" آیه  •  "+(s.place.equals("Meccan")?"مکی":"مدنی")+"  •  صفحهٔ "+num(s.page),11,muted));weighted(r,c);r.addView(text("‹",24,accent));return r;}};list.setAdapter(a);list.setOnItemClickListener((parent,view,position,id)->chapterVerses(ch.get(position).id));watch(filter,()->{ch.clear();String needle=QuranData.normalize(filter.getText().toString());String digits=QuranData.digits(needle);for(QuranData.Chapter s:data.chapters)if(QuranData.normalize(s.name).contains(needle)||(""+s.id).equals(digits))ch.add(s);a.notifyDataSetChanged();});}
/**
 * Shows the first verse of each of the 30 juz, read from juzStart at indices 1 to 30. The juz
 * button does nothing here because the list is already shown.
 */
private void juzIndex(){body.removeAllViews();LinearLayout top=row();pad(top,18,8);weighted(top,action("سوره‌ها",()->{body.removeAllViews();index();}));weighted(top,action("جزءها",()->{}));body.addView(top);ArrayList<QuranData.Verse> items=new ArrayList<>();for(int j=1;j<=30;j++)items.add(data.verse(data.juzStart[j]));ListView list=list(body);list.setAdapter(new VerseAdapter(items,true,""));list.setOnItemClickListener((p,v,i,id)->showVerse(items.get(i).id));}
 /**
  * Sets tab to the index and rebuilds for the header and nav, then swaps the body for this surah's
  * verses. The back button rebuilds, which redraws the chapter list because tab is still 1. Start
  * recitation opens the surah's first verse in the reader, then plays it.
  */
 private void chapterVerses(int surah){tab=1;build();body.removeAllViews();subtitle.setText(chapterName(surah));LinearLayout top=row();pad(top,18,8);weighted(top,action("بازگشت به سوره‌ها",()->build()));weighted(top,action("شروع تلاوت",()->{int id=data.chapters.get(surah-1).start;showVerse(id);startVerse(id,mode==1,false);}));body.addView(top);ArrayList<QuranData.Verse> items=data.chapter(surah);ListView list=list(body);list.setAdapter(new VerseAdapter(items,false,""));list.setOnItemClickListener((p,v,i,id)->showVerse(items.get(i).id));list.setOnItemLongClickListener((p,v,i,id)->{verseMenu(items.get(i));return true;});}
 /**
  * Adds a list that takes the remaining height of parent, with palette dividers and bottom
  * padding.
  */
 private ListView list(LinearLayout parent){ListView l=new ListView(this);l.setDivider(new ColorDrawable(line));l.setDividerHeight(dp(1));l.setBackgroundColor(bg);l.setClipToPadding(false);l.setPadding(0,0,0,dp(12));parent.addView(l,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));return l;}
 /**
  * Highlights only the first exact indexOf match of q in s; an empty or absent query leaves the
  * text plain.
  */
 private CharSequence markQuery(String s,String q){SpannableString ss=new SpannableString(s);int i=s.indexOf(q);if(i>=0&&!q.isEmpty())ss.setSpan(new BackgroundColorSpan(highlight),i,i+q.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);return ss;}
 /**
  * Row adapter shared by the juz, chapter, search and library lists. In juz mode the label leads
  * with the juz number and the translation is hidden; otherwise the translation shows, with the
  * query highlighted when one is given. Notes appear only on the library tab. A new row is built
  * on each getView call.
  */
 private class VerseAdapter extends BaseAdapter{final ArrayList<QuranData.Verse> it;final boolean juz;final String q;VerseAdapter(ArrayList<QuranData.Verse> i,boolean juz,String query){it=i;this.juz=juz;q=query;}public int getCount(){return it.size();}public Object getItem(int p){return it.get(p);}public long getItemId(int p){return it.get(p).id;}public View getView(int p,View old,ViewGroup parent){QuranData.Verse v=it.get(p);LinearLayout c=column();pad(c,22,15);c.addView(bold((juz?"جزء "+num(v.juz)+"  ·  ":"")+chapterName(v.surah)+"  ·  آیهٔ "+num(v.ayah)+"  ·  صفحهٔ "+num(v.page),12,accent));gap(c,8);TextView a=text(v.arabic,25,ink);a.setTypeface(quranFont);a.setMaxLines(3);a.setEllipsize(TextUtils.TruncateAt.END);c.addView(a);if(!juz){TextView tr=text(v.translation(translation),15,muted);tr.setMaxLines(3);tr.setEllipsize(TextUtils.TruncateAt.END);pad(tr,0,6);if(!q.isEmpty())tr.setText(markQuery(v.translation(translation),q));c.addView(tr);}String note=prefs.getString("note_"+v.id,"");if(tab==3&&!note.isEmpty())c.addView(text("یادداشت: "+note,13,gold));return c;}}
/**
 * Single-line field styled with the palette, with text direction following the first strong
 * character.
 */
private EditText input(String hint){EditText e=new EditText(this);e.setSingleLine(true);e.setTextSize(16);e.setTextColor(ink);e.setHintTextColor(muted);e.setHint(hint);pad(e,16,8);e.setBackground(bordered(card,line,14));e.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);return e;}
 /**
  * Runs r on every text change, including changes made by setText.
  */
 private void watch(EditText e,Runnable r){e.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){r.run();}public void afterTextChanged(Editable s){}});}
 /**
  * Builds the search field, status line and result list; res is the list the adapter shows.
  */
 private void search(){subtitle.setText("جست‌وجوی آفلاین در قرآن و دو ترجمه");LinearLayout top=column();pad(top,18,10);EditText q=input("متن آیه، معنی یا نشانی مانند ۲:۲۵۵");top.addView(q);gap(top,8);TextView status=text("عبارت عربی یا فارسی را بنویسید",12,muted);top.addView(status);body.addView(top);ListView list=list(body);final ArrayList<QuranData.Verse> res=new ArrayList<>();list.setAdapter(new VerseAdapter(res,false,""));Runnable run=()->{
 // The query is trimmed before it is stored and searched.
 final String needle=q.getText().toString().trim();
 searchQuery=needle;
 // Each keystroke takes a new generation number, which invalidates any earlier pending search.
 final int generation=++searchGeneration;
 status.setText(needle.isEmpty()?"عبارت عربی یا فارسی را بنویسید":"در حال جست‌وجو…");
 // Debounces typing; results of an outdated search generation are dropped.
 ui.postDelayed(()->{
  // After the 220 ms delay, only the search from the latest keystroke proceeds.
  if(generation!=searchGeneration||destroyed)return;
  work.execute(()->{
   // Runs on the worker thread so the scan does not block the UI.
   final ArrayList<QuranData.Verse> result=data.search(needle);
   ui.post(()->{
    // Also dropped if the user left the search tab, since list and status then belong to a
    // discarded screen.
    if(destroyed||generation!=searchGeneration||tab!=2)return;
    res.clear();res.addAll(result);
    // A new adapter is set so the needle is passed on for highlighting translations.
    list.setAdapter(new VerseAdapter(res,false,needle));
    // Shows a hint for an empty query, a not-found message, or the result count in Persian digits.
    status.setText(needle.isEmpty()?"جست‌وجو بدون نیاز به اینترنت":result.isEmpty()?"نتیجه‌ای پیدا نشد؛ عبارت کوتاه‌تری امتحان کنید":num(result.size())+" آیه پیدا شد  ·  برای مطالعه لمس کنید");
   });
  });
 },220);
 };
 // Restores the previous query into the field, which triggers the watcher for a nonempty query; an
 // empty query is run directly. Tapping a result hides the keyboard and opens the verse in the
 // reader.
 watch(q,run);q.setText(searchQuery);if(searchQuery.isEmpty())run.run();list.setOnItemClickListener((p,v,i,id)->{((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(q.getWindowToken(),0);showVerse(res.get(i).id);});list.setOnItemLongClickListener((p,v,i,id)->{verseMenu(res.get(i));return true;});}
/**
 * Today's count is the size of the read_ set for today's date, shown against a daily goal that
 * defaults to 5. For example, 3 pages read against a goal of 5 fills the bar to 3/5. Overall
 * progress counts the read_all set. Bookmarks are listed first, below the top panel.
 */
private void library(){subtitle.setText("نشانک‌ها، یادداشت‌ها و مسیر مطالعهٔ شما");LinearLayout top=column();pad(top,18,10);LinearLayout b=box();b.addView(bold("مطالعهٔ امروز",18,ink));int today=prefs.getStringSet("read_"+today(),new HashSet<String>()).size(),goal=prefs.getInt("goal",5);b.addView(text(num(today)+" از "+num(goal)+" صفحهٔ هدف روزانه",13,muted));ProgressBar pb=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);pb.setMax(goal);pb.setProgress(today);pb.setProgressTintList(ColorStateList.valueOf(accent));b.addView(pb);b.addView(text("مسیر ختم: "+num(prefs.getStringSet("read_all",new HashSet<String>()).size())+" از ۶۰۴ صفحه",13,muted));b.addView(action("تنظیم هدف روزانه",()->numberDialog("هدف روزانه (صفحه)",1,604,goal,v->{prefs.edit().putInt("goal",v).apply();build();})));top.addView(b);gap(top,8);LinearLayout tabs=row();weighted(tabs,action("نشانک‌ها",()->libraryList(false)));weighted(tabs,action("یادداشت‌ها",()->libraryList(true)));top.addView(tabs);body.addView(top);libraryList(false);}
/**
 * Removes everything after the top panel at index 0, then collects, in data order, verses that
 * have a note or a bookmark. With none, an empty-state message is shown instead of a list.
 */
private void libraryList(boolean notes){while(body.getChildCount()>1)body.removeViewAt(1);ArrayList<QuranData.Verse> rows=new ArrayList<>();for(QuranData.Verse v:data.verses)if(notes?!prefs.getString("note_"+v.id,"").isEmpty():bookmarks.contains(""+v.id))rows.add(v);if(rows.isEmpty()){TextView e=text(notes?"هنوز یادداشتی ندارید\nاز منوی ⋮ کنار هر آیه یادداشت بنویسید":"نشانک‌های شما اینجا قرار می‌گیرند\nبرای ذخیرهٔ آیه، ستارهٔ کنار آن را لمس کنید",16,muted);e.setGravity(Gravity.CENTER);pad(e,24,30);body.addView(e);return;}ListView list=list(body);list.setAdapter(new VerseAdapter(rows,false,""));list.setOnItemClickListener((p,v,i,id)->showVerse(rows.get(i).id));list.setOnItemLongClickListener((p,v,i,id)->{verseMenu(rows.get(i));return true;});}
 /**
  * today() gives a yyyy-MM-dd key with US digits, so keys stay stable across locales. markRead
  * adds the page to copies of today's set and the all-time set, since sets returned by preferences
  * must not be modified; a page marked twice in a day counts once. toggleBookmark removes the id
  * if present, otherwise adds it, then saves.
  */
 private String today(){return new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date());}private void markRead(){String k="read_"+today();HashSet<String> today=new HashSet<>(prefs.getStringSet(k,new HashSet<String>())),all=new HashSet<>(prefs.getStringSet("read_all",new HashSet<String>()));today.add(""+page);all.add(""+page);prefs.edit().putStringSet(k,today).putStringSet("read_all",all).apply();}private void toggleBookmark(int id){String k=""+id;if(bookmarks.remove(k))toast("نشانک برداشته شد");else{bookmarks.add(k);toast("آیه به نشانک‌ها اضافه شد");}save();}
 /**
  * The positive button's listener is installed in onShow, replacing the default, so an invalid
  * entry shows an error and keeps the dialog open. Input passes through QuranData.digits before
  * parsing, and an out-of-range value throws to reuse the same error path. With min 1 and max 604,
  * entering 700 shows the error, while 12 dismisses and calls action with 12.
  */
 private interface NumberAction{void set(int value);}private void numberDialog(String title,int min,int max,int current,NumberAction action){EditText e=input(min+" تا "+max);e.setInputType(InputType.TYPE_CLASS_NUMBER);e.setText(""+current);e.selectAll();AlertDialog d=track(alert().setTitle(title).setView(e).setPositiveButton("تأیید",null).setNegativeButton("انصراف",null).create());d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(z->{try{int v=Integer.parseInt(QuranData.digits(e.getText().toString().trim()));if(v<min||v>max)throw new NumberFormatException();d.dismiss();action.set(v);}catch(Exception err){e.setError("عدد بین "+num(min)+" و "+num(max)+" وارد کنید");}}));d.show();}
/**
 * jump opens the first verse of the chosen page. note edits the text stored under note_ plus the
 * verse id. Saving trims the text, an empty string counts as no note, and delete removes the key;
 * both rebuild so markers update.
 */
private void jump(){numberDialog("رفتن به صفحه",1,604,page,v->showVerse(data.page(v).get(0).id));}private void note(QuranData.Verse v){EditText e=input("یادداشت شخصی شما…");e.setSingleLine(false);e.setMinLines(4);e.setText(prefs.getString("note_"+v.id,""));track(alert().setTitle("یادداشت آیهٔ "+v.key()).setView(e).setPositiveButton("ذخیره",(d,w)->{prefs.edit().putString("note_"+v.id,e.getText().toString().trim()).apply();build();}).setNeutralButton("حذف",(d,w)->{prefs.edit().remove("note_"+v.id).apply();build();}).setNegativeButton("انصراف",null).show());}
 /**
  * Option indices follow the array. 0 plays this verse once, and 1 switches to the first
  * translation and plays its spoken audio once. 2 toggles the bookmark and 3 edits the note. 4
  * copies and 5 shares the Arabic text with translation and reference. 6 downloads this verse's
  * recitation, and 7 opens a second sheet to pick a tafsir source.
  */
 private void verseMenu(QuranData.Verse v){String[] options={"▶  تلاوت این آیه","♫  شنیدن ترجمهٔ فولادوند","☆  افزودن / برداشتن نشانک","✎  یادداشت شخصی","کپی آیه و ترجمه","اشتراک‌گذاری آیه","دانلود صوت این آیه","تفسیر آیه · منابع عربی"};sheet("آیهٔ "+num(v.ayah)+" · "+chapterName(v.surah),options,i->{if(i==0){showVerse(v.id);startVerse(v.id,false,true);}if(i==1){showVerse(v.id);translation=0;showTranslation=true;save();build();startVerse(v.id,true,true);}if(i==2){toggleBookmark(v.id);build();}if(i==3)note(v);String share=v.arabic+"\n\n"+v.translation(translation)+"\n"+chapterName(v.surah)+"، آیهٔ "+num(v.ayah)+" · ترجمهٔ "+(translation==0?"فولادوند":"مکارم شیرازی");if(i==4){((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("آیه",share));toast("آیه و ترجمه کپی شد");}if(i==5){Intent send=new Intent(Intent.ACTION_SEND);send.setType("text/plain");send.putExtra(Intent.EXTRA_TEXT,share);startActivity(Intent.createChooser(send,"اشتراک‌گذاری آیه"));}if(i==6)download(new ArrayList<>(Collections.singletonList(v)),AudioController.EDITIONS[reciter]);if(i==7)sheet("انتخاب منبع تفسیر",TafsirRepository.NAMES,source->tafsir(v,source));});}
 /**
  * Opens the dialog at once with a loading message, then loads the commentary on the worker. The
  * result or an error text is shown only if the dialog is still open and the activity alive.
  */
 private void tafsir(QuranData.Verse v,int source){ScrollView scroll=new ScrollView(this);TextView content=text("در حال دریافت تفسیر…",18,ink);pad(content,20,16);content.setTextIsSelectable(true);scroll.addView(content);AlertDialog d=track(alert().setTitle(TafsirRepository.NAMES[source]+" · "+v.key()).setView(scroll).setPositiveButton("بستن",null).show());work.execute(()->{try{String html=TafsirRepository.load(this,source,v.key());ui.post(()->{if(!destroyed&&d.isShowing())content.setText(Html.fromHtml(html));});}catch(Exception err){ui.post(()->{if(!destroyed&&d.isShowing())content.setText("تفسیر دریافت نشد. اتصال اینترنت را بررسی و دوباره تلاش کنید. تفسیرهای خوانده‌شده آفلاین در دسترس خواهند بود.");});}});}
 /**
  * Bottom sheet built from a dialog. Each option dismisses the sheet before calling choice, so a
  * choice can open another sheet. After show, the content is measured at full screen width, and
  * the window height is set to that height capped at screen height minus 60dp. With animation on,
  * it slides up 180dp and fades in over 260 ms.
  */
 private interface Choice{void selected(int index);}private void sheet(String title,String[] options,Choice choice){Dialog d=track(new Dialog(this,dark?android.R.style.Theme_Material_Dialog_NoActionBar:android.R.style.Theme_Material_Light_Dialog_NoActionBar));LinearLayout l=column();l.setBackground(shape(card,24));pad(l,18,14);TextView handle=text("━━━━",18,muted);handle.setGravity(Gravity.CENTER);l.addView(handle);TextView h=bold(title,20,ink);pad(h,8,12);l.addView(h);for(int i=0;i<options.length;i++){final int selected=i;TextView option=action(options[i],()->{d.dismiss();choice.selected(selected);});option.setTextSize(15);option.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);l.addView(option);}ScrollView scroll=new ScrollView(this);scroll.addView(l);d.setContentView(scroll);Window w=d.getWindow();if(w!=null){w.setBackgroundDrawableResource(android.R.color.transparent);w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);WindowManager.LayoutParams lp=w.getAttributes();lp.dimAmount=.45f;lp.gravity=Gravity.BOTTOM;w.setAttributes(lp);}d.show();l.measure(View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels,View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));if(w!=null){int maxHeight=getResources().getDisplayMetrics().heightPixels-dp(60);w.setLayout(MATCH_PARENT,Math.min(l.getMeasuredHeight(),maxHeight));}if(animated){scroll.setTranslationY(dp(180));scroll.setAlpha(0f);scroll.animate().translationY(0).alpha(1).setDuration(260).setInterpolator(new DecelerateInterpolator()).start();}}
/**
 * Indices 0 to 3 match tab numbers and switch tab directly. 4 jumps to a page, 5 opens downloads,
 * 6 opens the settings tab and 7 the about dialog.
 */
private void menu(){sheet("همراه قرآن",new String[]{"ادامهٔ مطالعه","فهرست سوره‌ها و آیات","جست‌وجو در قرآن","نشانک‌ها و یادداشت‌ها","رفتن به صفحه","دانلود و مدیریت صوت","تنظیمات مطالعه","منابع و دربارهٔ برنامه"},i->{if(i<4){tab=i;build();}else if(i==4)jump();else if(i==5)downloads();else if(i==6){tab=4;build();}else about();});}
/**
 * The local body shadows the field and is the scrolling column. Switches and sliders save at once.
 * Only night mode rebuilds, so the other changes show when the reader is next built.
 */
private void settings(){subtitle.setText("مطالعه به سلیقهٔ شما");LinearLayout body=scrollingBody();LinearLayout reading=box();reading.addView(bold("نمایش و خواندن",19,ink));switchRow(reading,"حالت شب",dark,v->{dark=v;save();build();});switchRow(reading,"نمایش ترجمهٔ فارسی",showTranslation,v->{showTranslation=v;save();});switchRow(reading,"انیمیشن ورق‌زدن",animated,v->{animated=v;save();});slider(reading,"اندازهٔ متن قرآن",fontSize,22,52,v->{fontSize=v;save();});slider(reading,"اندازهٔ ترجمه",translationSize,14,26,v->{translationSize=v;save();});reading.addView(action("ترجمه: "+(translation==0?"فولادوند":"مکارم شیرازی"),()->chooseTranslation()));addBox(body,reading);LinearLayout sound=box();sound.addView(bold("تلاوت و ترجمهٔ گویا",19,ink));sound.addView(action("قاری: "+AudioController.NAMES[reciter],()->chooseReciter()));sound.addView(action("تنظیم پخش، تکرار و سرعت",()->audioOptions()));sound.addView(action("صوت‌های دانلودشده",()->downloads()));addBox(body,sound);LinearLayout goal=box();goal.addView(bold("مطالعه و کتابخانه",19,ink));goal.addView(action("هدف روزانه: "+num(prefs.getInt("goal",5))+" صفحه",()->numberDialog("هدف روزانه",1,604,prefs.getInt("goal",5),v->{prefs.edit().putInt("goal",v).apply();build();})));goal.addView(action("منابع متن، ترجمه و صوت",()->about()));addBox(body,goal);body.addView(text("متن قرآن و دو ترجمه، همیشه آفلاین در دسترس‌اند.\nبرای شنیدن بدون اینترنت، صوت موردنظر را دانلود کنید.",13,muted));}
 /**
  * Switch row whose callback receives the new checked state.
  */
 private interface Toggle{void change(boolean value);}private void switchRow(LinearLayout parent,String title,boolean current,Toggle toggle){Switch sw=new Switch(this);sw.setText(title);sw.setTextColor(ink);sw.setTextSize(15);sw.setChecked(current);pad(sw,0,12);parent.addView(sw);sw.setOnCheckedChangeListener((b,v)->toggle.change(v));}
 /**
  * The bar runs from 0 to max-min, and values are offset by min: for the Quran font (22 to 52), a
  * progress of 8 gives 30. Only user-driven changes update the label and call action.
  */
 private void slider(LinearLayout parent,String title,int current,int min,int max,NumberAction action){TextView label=text(title+"  "+num(current),14,muted);parent.addView(label);SeekBar s=new SeekBar(this);s.setMax(max-min);s.setProgress(current-min);s.setProgressTintList(ColorStateList.valueOf(accent));s.setThumbTintList(ColorStateList.valueOf(accent));parent.addView(s);s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar b,int p,boolean u){if(u){label.setText(title+"  "+num(min+p));action.set(min+p);}}public void onStartTrackingTouch(SeekBar b){}public void onStopTrackingTouch(SeekBar b){}});}
/**
 * Choosing the second translation while a spoken-translation mode is set stops playback and resets
 * mode to recitation; audioOptions likewise forces the first translation for those modes. Changing
 * reciter stops playback so the next play uses the new edition.
 */
private void chooseTranslation(){sheet("ترجمهٔ فارسی",new String[]{"محمدمهدی فولادوند · دارای صوت","ناصر مکارم شیرازی"},i->{if(i==1&&mode!=0){stop();mode=0;toast("برای ترجمهٔ مکارم، حالت پخش روی تلاوت عربی قرار گرفت");}translation=i;save();build();});}private void chooseReciter(){sheet("انتخاب قاری",AudioController.NAMES,i->{stop();reciter=i;save();build();});}
/**
 * Option indices follow the array. A spoken mode forces the first translation and turns
 * translations on, and speed indices map to 0.75, 1, 1.25 or 1.5. The sleep timer removes any
 * pending task first, so only one is queued. 30 minutes sets sleepAt to now plus 1,800,000 ms on
 * the uptime clock that postAtTime uses; cancel leaves it 0.
 */
private void audioOptions(){String[] modes={"تلاوت عربی","ترجمهٔ فارسی","عربی سپس ترجمه"};sheet("تنظیمات پخش",new String[]{"قاری: "+AudioController.NAMES[reciter],"حالت: "+modes[mode],"تکرار هر آیه: "+num(repeat)+" بار","سرعت: "+speed+"×","تایمر توقف"+(sleepAt>0?" · فعال":""),"دانلود صوت صفحه یا سوره","محدودهٔ حفظ و تکرار"+(rangeStart>0?" · فعال":""),"توقف پخش"},i->{if(i==0)chooseReciter();if(i==1)sheet("حالت شنیدن",modes,m->{stop();mode=m;if(m>0){translation=0;showTranslation=true;toast("ترجمهٔ گویا: فولادوند با صدای هدایت‌فر");}save();build();});if(i==2)numberDialog("تکرار هر آیه",1,10,repeat,v->{repeat=v;round=0;save();});if(i==3)sheet("سرعت پخش",new String[]{"۰٫۷۵×","۱×","۱٫۲۵×","۱٫۵×"},s->{speed=new float[]{.75f,1f,1.25f,1.5f}[s];audio.speed(speed);save();});if(i==4)sheet("توقف خودکار پخش",new String[]{"۱۵ دقیقه","۳۰ دقیقه","۶۰ دقیقه","لغو تایمر"},choice->{ui.removeCallbacks(sleepTask);long delay=choice==3?0:new long[]{15*60_000,30*60_000,60*60_000}[choice];sleepAt=delay>0?SystemClock.uptimeMillis()+delay:0;if(delay>0)ui.postAtTime(sleepTask,sleepAt);toast(choice==3?"تایمر لغو شد":"تایمر توقف فعال شد");});if(i==5)downloads();if(i==6)chooseRange();if(i==7)stop();});}
/**
 * chooseRange converts 1-based ayah numbers in the current surah to global ids. For a surah
 * starting at id 8 with 7 verses, ayahs 2 to 5 give rangeStart 9 and rangeEnd 12. The end dialog's
 * minimum is the chosen start. toggle pauses, resumes a loaded player, or starts at the current
 * verse.
 */
private void chooseRange(){QuranData.Chapter c=data.chapters.get(data.verse(currentId).surah-1);sheet("محدودهٔ تکرار · "+c.name,new String[]{"تکرار کل این سوره","انتخاب آیهٔ آغاز و پایان","خاموش کردن تکرار محدوده"},i->{if(i==0){rangeStart=c.start;rangeEnd=c.start+c.count-1;save();showVerse(rangeStart);startVerse(rangeStart,mode==1,false);}if(i==1)numberDialog("آیهٔ آغاز",1,c.count,1,s->numberDialog("آیهٔ پایان",s,c.count,c.count,e->{rangeStart=c.start+s-1;rangeEnd=c.start+e-1;save();showVerse(rangeStart);startVerse(rangeStart,mode==1,false);}));if(i==2){rangeStart=0;rangeEnd=0;save();toast("تکرار محدوده خاموش شد");}});}private String audioCaption(){QuranData.Verse v=data.verse(currentId);return(persianPhase?"ترجمهٔ فولادوند · هدایت‌فر":"تلاوت · "+AudioController.NAMES[reciter])+"  |  آیهٔ "+num(v.ayah);}private void stop(){audio.stop();if(playButton!=null)playButton.setText("پخش  ▶");markActive(false);}private void toggle(){if(audio.isPlaying())audio.pause();else if(audio.hasPlayer())audio.resume();else startVerse(currentId,mode==1,false);}
 /**
  * Does nothing in the background or for ids outside 1..6236. It resets round and clears a repeat
  * range the verse falls outside. If the verse is on another page, page changes and the reader
  * rebuilds. Then the state is saved, the card scrolled into view and the audio started.
  */
 private void startVerse(int id,boolean persian,boolean single){if(!foreground||id<1||id>6236)return;currentId=id;persianPhase=persian;singleVerse=single;round=0;if(rangeStart>0&&(id<rangeStart||id>rangeEnd)){rangeEnd=0;rangeStart=0;toast("تکرار محدوده خاموش شد؛ آیهٔ انتخابی خارج از محدوده است");}if(data.verse(id).page!=page){page=data.verse(id).page;if(tab==0)build();}save();if(tab==0)scrollToCurrent();playPhase();}
 /**
  * After each clip, single-verse play stops, and in mode 2 the translation follows the recitation.
  * The verse then replays until round reaches repeat, a range loops back to its start at its end,
  * and the last verse stops; otherwise the next verse starts. With mode 2 and repeat 2: Arabic,
  * translation, Arabic, translation, then the next verse.
  */
 private void playPhase(){audio.play(currentId,persianPhase?AudioController.PERSIAN:AudioController.EDITIONS[reciter]);}private void completedAudio(){if(!foreground||destroyed)return;if(singleVerse){stop();return;}if(mode==2&&!persianPhase){persianPhase=true;playPhase();return;}if(++round<repeat){persianPhase=mode==1;playPhase();return;}if(rangeStart>0&&currentId>=rangeEnd){startVerse(rangeStart,mode==1,false);return;}if(currentId==6236){stop();toast("پایان تلاوت قرآن");return;}startVerse(currentId+1,mode==1,false);}
 /**
  * playRelative moves one verse back or forward within 1..6236. downloads shows the stored file
  * count and size in MB with one decimal, e.g. 5,242,880 bytes as 5.0. Deleting is refused while a
  * download runs, and playback stops before files are cleared.
  */
 private void playRelative(int d){if(currentId+d>=1&&currentId+d<=6236)startVerse(currentId+d,mode==1,false);}private void downloads(){String size=String.format(Locale.US,"%.1f",audio.bytes()/(1024.0*1024.0));sheet("صوت‌های آفلاین · "+num(audio.count())+" فایل  ·  "+size+" MB",new String[]{"دانلود صفحهٔ فعلی · "+AudioController.NAMES[reciter],"دانلود سورهٔ فعلی · "+AudioController.NAMES[reciter],"دانلود ترجمهٔ گویای این صفحه","دانلود ترجمهٔ گویای این سوره",audio.downloading?"توقف دانلود جاری":"دربارهٔ دانلود","حذف صوت‌های دانلودشده"},i->{if(i==0)download(data.page(page),AudioController.EDITIONS[reciter]);if(i==1)download(data.chapter(data.verse(currentId).surah),AudioController.EDITIONS[reciter]);if(i==2)download(data.page(page),AudioController.PERSIAN);if(i==3)download(data.chapter(data.verse(currentId).surah),AudioController.PERSIAN);if(i==4){if(audio.downloading)audio.cancelDownload();else toast("فقط صوت‌های انتخابی دانلود می‌شوند؛ متن و ترجمه از قبل آفلاین هستند");}if(i==5){if(audio.downloading){toast("ابتدا دانلود جاری را متوقف کنید");return;}new AlertDialog.Builder(this).setTitle("حذف صوت‌های دانلودشده؟").setMessage("متن قرآن، ترجمه‌ها، نشانک‌ها و یادداشت‌ها محفوظ می‌مانند.").setPositiveButton("حذف صوت‌ها",(d,w)->{stop();audio.clear();toast("صوت‌ها حذف شدند");}).setNegativeButton("انصراف",null).show();}});}
 /**
  * Only one download runs at a time. The non-cancelable progress dialog counts verses and has a
  * stop button that cancels the download. Updates are skipped once the activity is finishing.
  */
 private void download(ArrayList<QuranData.Verse> verses,String edition){if(audio.downloading){toast("یک دانلود در حال انجام است؛ وضعیت آن در منوی دانلود قرار دارد");return;}final ProgressDialog pd=track(new ProgressDialog(this,dark?android.R.style.Theme_Material_Dialog_Alert:android.R.style.Theme_Material_Light_Dialog_Alert));pd.setTitle("دانلود صوت برای شنیدن آفلاین");pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);pd.setMax(verses.size());pd.setCancelable(false);pd.setButton(DialogInterface.BUTTON_NEGATIVE,"توقف",(d,w)->audio.cancelDownload());pd.show();audio.download(verses,edition,new AudioController.DownloadListener(){public void progress(int done,int total){if(!isFinishing())pd.setProgress(done);}public void finished(String report){if(!isFinishing()){pd.dismiss();toast(report);}}});}
/**
 * Static dialog naming the sources of text, translations, audio and font.
 */
private void about(){new AlertDialog.Builder(this).setTitle("همراه قرآن · نسخهٔ ۰٫۲").setMessage("متن عثمانی و اطلاعات صفحات: Al Quran Cloud\nترجمه‌ها: محمدمهدی فولادوند و ناصر مکارم شیرازی\nترجمهٔ گویا: فولادوند با صدای هدایت‌فر\nقلم: Uthmanic Hafs، مجمع ملک فهد / QUL\n\n۶۲۳۶ آیه، ۱۱۴ سوره و دو ترجمه داخل برنامه قرار دارند. جست‌وجو بدون اینترنت انجام می‌شود. شمارهٔ صفحه مطابق دادهٔ مصحف است و چیدمان متن با اندازهٔ قلم تغییر می‌کند.\n\nصوت هر آیه جداگانه پخش می‌شود؛ ممکن است میان آیات مکث کوتاهی باشد. پخش هنگام خروج از برنامه متوقف می‌شود.\n\nمنابع: alquran.cloud · qul.tarteel.ai\nبدون تبلیغات و بدون حساب کاربری").setPositiveButton("بستن",null).show();}
/**
 * Sees touches before the views do, so page-turn swipes on the reader can be detected.
 */
@Override public boolean dispatchTouchEvent(MotionEvent ev){
 // The start point is kept in raw screen coordinates, so it compares directly with the release
 // point and the scroll view's screen position.
 if(ev.getAction()==MotionEvent.ACTION_DOWN){downX=ev.getRawX();downY=ev.getRawY();}
 if(ev.getAction()==MotionEvent.ACTION_UP&&tab==0&&readerScroll!=null){
  int[] location=new int[2];readerScroll.getLocationOnScreen(location);
  float horizontal=ev.getRawX()-downX,vertical=ev.getRawY()-downY;
  // The swipe counts only if it began within the vertical span of the reader's scroll view.
  boolean touchedPage=downY>=location[1]&&downY<=location[1]+readerScroll.getHeight();
  // A clear horizontal swipe over the page turns it; the views receive a cancel instead of the release.
  if(touchedPage&&Math.abs(horizontal)>dp(90)&&Math.abs(horizontal)>Math.abs(vertical)*2f){
   MotionEvent cancel=MotionEvent.obtain(ev);cancel.setAction(MotionEvent.ACTION_CANCEL);super.dispatchTouchEvent(cancel);cancel.recycle();
   // A rightward swipe goes to the next page, matching the right-to-left layout; returning true
   // consumes the release.
   turnPage(horizontal>0?1:-1);return true;
  }
 }
 return super.dispatchTouchEvent(ev);
}
 /**
  * Back returns to the reader from any other tab and leaves the activity only from the reader.
  */
 @Override public void onBackPressed(){if(tab!=0){tab=0;build();return;}super.onBackPressed();}
 /**
  * Removing before posting keeps a single ticker running.
  */
 @Override protected void onStart(){super.onStart();foreground=true;ui.removeCallbacks(ticker);ui.post(ticker);}
 /**
  * foreground is cleared first so completions cannot start a new verse. Playback stops when the
  * activity leaves the screen, and state is saved.
  */
 @Override protected void onStop(){foreground=false;super.onStop();if(audio!=null)stop();ui.removeCallbacks(ticker);save();}
 /**
  * Marks the activity destroyed and invalidates pending searches. It then dismisses a copy of the
  * dialog list, since each dismissal removes itself from it. Finally it releases audio, drops all
  * posted callbacks and interrupts the worker.
  */
 @Override protected void onDestroy(){destroyed=true;searchGeneration++;for(Dialog d:new ArrayList<>(dialogs))d.dismiss();if(audio!=null)audio.close();ui.removeCallbacksAndMessages(null);work.shutdownNow();super.onDestroy();}
}
