/*
 * Lets an operator load one customer's keyword-reply draft, edit its rules, test them against a
 * sample comment on the device, and save a reviewed draft, all tied to the connection captured
 * when the screen opens. Network work goes through runTask on a single background thread, and each
 * task is tagged with the generation current when it starts, so results that arrive after
 * invalidate are dropped. The flow runs load, edit, server-side prepare, confirmation dialog, then
 * save. Each step re-checks that the account, snapshot and form contents still match what was
 * reviewed. A change to the endpoint or tokenCipher preference, or a pause, clears everything and
 * finishes the activity.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.util.UUID
import java.util.concurrent.Executors

/**
 * One editable rule row. id carries over from the loaded rule, or is a new random UUID for an
 * added row. container is the row layout that delete removes and that buttons() reads to find the
 * delete button.
 */
private data class Fields(
    val id: String,
    val keyword: EditText,
    val match: Spinner,
    val priority: EditText,
    val reply: EditText,
    val container: LinearLayout
)
class KeywordDraftActivity:Activity(){
/**
 * capture fixes the endpoint and token at creation, and current() compares the live profile
 * against it. listener is kept so that onDestroy can unregister it.
 */
private lateinit var store:LocalStore;private lateinit var capture:ConnectionIdentityBarrier.Capture<ConnectionProfile>;private lateinit var prefs:SharedPreferences;private var listener:SharedPreferences.OnSharedPreferenceChangeListener?=null;private val barrier=ConnectionIdentityLifecycle.barrier
private val main=Handler(Looper.getMainLooper());private val worker=Executors.newSingleThreadExecutor();@Volatile private var transport:LiveCheckTransport?=null;@Volatile private var alive=false;@Volatile private var generation=UUID.randomUUID();private var busy=false;private var account:CreditInstanceAccount?=null;private var snapshot:KeywordDraftSnapshot?=null
private lateinit var status:TextView;private lateinit var only:Switch;private lateinit var rules:LinearLayout;private lateinit var add:Button;private lateinit var review:Button;private lateinit var load:Button;private lateinit var sample:EditText;private val fields=ArrayList<Fields>();private lateinit var sampleResult:TextView;private var dialog:AlertDialog?=null
/**
 * Truncates to whole pixels; for example, 8 at density 2.75 gives 22.
 */
private fun dp(value:Int)=(value*resources.displayMetrics.density).toInt()
private fun label(text:String,size:Float=14f)=TextView(this).apply{setText(text);setTextSize(size);setTextColor(Color.rgb(235,220,190));setPadding(0,dp(8),0,dp(8));setTextIsSelectable(true)}
private fun edit(hint:String,text:String="",multi:Boolean=false)=EditText(this).apply{this.hint=hint;setText(text);setTextColor(Color.WHITE);setHintTextColor(Color.LTGRAY);textSize=15f;minHeight=dp(48);isSingleLine=!multi;if(multi){minLines=2;maxLines=6;inputType=InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE}}
private fun button(parent:LinearLayout,name:String,action:()->Unit)=Button(this).apply{text=name;isAllCaps=false;minHeight=dp(48);setOnClickListener{action()};parent.addView(this)}
/**
 * Called from both the main thread and the worker. It is true only while resumed and not
 * finishing, while the barrier still accepts the captured ticket, and while the stored profile
 * keeps the captured endpoint and token.
 */
private fun current()=alive&&barrier.current(capture.ticket)&&store.profile().let{it.endpoint==capture.value.endpoint&&it.token==capture.value.token}&&!isFinishing
/**
 * The local test button makes no network call. read() runs validation first, so an invalid draft
 * shows its error text instead of a match result.
 */
override fun onCreate(bundle:Bundle?){super.onCreate(bundle);window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);store=LocalStore(this);capture=store.captureConnection();prefs=getSharedPreferences("kirin_private",MODE_PRIVATE);listener=SharedPreferences.OnSharedPreferenceChangeListener{_,key->if(key in setOf("endpoint","tokenCipher"))runOnUiThread{invalidate();finish()}};prefs.registerOnSharedPreferenceChangeListener(listener);val root=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;setPadding(dp(20),dp(18),dp(20),dp(28));setBackgroundColor(Color.rgb(20,21,24))};button(root,"返回"){finish()};root.addView(label("关键词回复 · 客户草稿",23f));root.addView(label("草稿仅供人工编辑和本机匹配演练。保存不会启动直播、发送消息或使规则在直播中生效。",14f));status=label("请读取本客户草稿。");root.addView(status);load=button(root,"读取本客户草稿"){refresh()};only=Switch(this).apply{text="仅关键词模式（未命中时不回复）";setTextColor(Color.WHITE);root.addView(this)};root.addView(label("按优先级从大到小匹配；同优先级按页面先后顺序。"));rules=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;root.addView(this)};add=button(root,"添加关键词规则"){if(account==null||busy)return@button;addRule(null)};sample=edit("输入一条评论测试匹配");root.addView(sample);button(root,"本机测试规则"){runCatching{val draft=read();sampleResult.text=KeywordDraftPolicy.reply(sample.text.toString(),draft)?.let{"命中：${it.keyword}\n回复：${it.text}"}?:if(draft.keywordOnly)"未命中：仅关键词模式不会回复。" else "未命中：后续路径由实际启用的服务决定。"}.onFailure{sampleResult.text=it.message?:"规则无效。"}};sampleResult=label("");root.addView(sampleResult);review=button(root,"审核并保存草稿"){prepare()};setContentView(ScrollView(this).apply{isFillViewport=true;addView(root)});buttons()}
// child 4 of each rule row is its delete button
private fun buttons(){val enabled=account!=null&&snapshot!=null&&!busy;load.isEnabled=!busy;add.isEnabled=enabled;review.isEnabled=enabled;only.isEnabled=enabled;fields.forEach{it.keyword.isEnabled=enabled;it.match.isEnabled=enabled;it.priority.isEnabled=enabled;it.reply.isEnabled=enabled;it.container.getChildAt(4)?.isEnabled=enabled}}
/**
 * Children go in as keyword, match, priority, reply, then the delete button at index 4. A 101st
 * row is refused with a toast. An unknown stored match gives indexOf -1, which is coerced to the
 * first entry. The spinner shows matches.values while read() maps the position back through
 * matches.keys, so both depend on the same iteration order.
 */
private fun addRule(existing:KeywordDraftRule?){if(fields.size>=100){Toast.makeText(this,"最多 100 条。",Toast.LENGTH_SHORT).show();return};val row=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;setPadding(0,dp(8),0,dp(12));rules.addView(this)};val keyword=edit("关键词（最多 200 字）",existing?.keyword.orEmpty());row.addView(keyword);val match=Spinner(this);val ids=KeywordDraftPolicy.matches.keys.toList();match.adapter=ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,KeywordDraftPolicy.matches.values.toList());match.setSelection(ids.indexOf(existing?.match ?: "contains").coerceAtLeast(0));row.addView(match);val priority=edit("优先级 0–1000",(existing?.priority ?: 0).toString());priority.inputType=InputType.TYPE_CLASS_NUMBER;row.addView(priority);val text=edit("回复内容（最多 1200 字）",existing?.text.orEmpty(),true);row.addView(text);val field=Fields(existing?.id ?: UUID.randomUUID().toString(),keyword,match,priority,text,row);fields.add(field);button(row,"删除此规则"){if(busy)return@button;fields.remove(field);rules.removeView(row)}}
/**
 * Throws on a non-integer priority or on a failing validate. Callers catch this and show the
 * message.
 */
private fun read():KeywordDraft{val matches=KeywordDraftPolicy.matches.keys.toList();return KeywordDraft(only.isChecked,fields.map{val priority=it.priority.text.toString().toIntOrNull()?:error("优先级需为 0–1000 的整数。");KeywordDraftRule(it.id,it.keyword.text.toString().trim(),matches[it.match.selectedItemPosition],priority,it.reply.text.toString().trim())}).also(KeywordDraftPolicy::validate)}
/**
 * The isInitialized guards let this run before the views exist.
 */
private fun clear(){account=null;snapshot=null;fields.clear();if(::rules.isInitialized)rules.removeAllViews();if(::only.isInitialized)only.isChecked=false;if(::sample.isInitialized)sample.text.clear();if(::sampleResult.isInitialized)sampleResult.text=""}
/**
 * The fresh generation makes any task already posted discard its result. Cancelling transport
 * aborts a request still in flight.
 */
private fun invalidate(){alive=false;generation=UUID.randomUUID();transport?.cancel();transport=null;dialog?.dismiss();clear();if(::status.isInitialized)status.text="连接已关闭。"}
/**
 * Skips silently if the screen is stale or a task is running. The worker re-checks currency before
 * work, which turns a stale start into a failure. If the main thread finds the generation changed,
 * the result is ignored and busy is left for invalidate's cleared state. Any failure wipes the
 * loaded draft and asks for a manual reload rather than retrying.
 */
private fun <T> runTask(title:String,work:(KeywordDraftClient)->T,done:(T)->Unit){if(!current()||busy)return;val id=generation;busy=true;buttons();status.text=title;worker.execute{val local=LiveCheckTransport(capture.value.endpoint,capture.value.token,false);transport=local;val result=runCatching{if(!current()||generation!=id)error("Check failed.");work(KeywordDraftClient(local))};local.cancel();if(transport===local)transport=null;main.post{if(!current()||generation!=id)return@post;busy=false;result.fold(done,{clear();status.text="未确认完成。请重新读取当前客户草稿并人工核对；不会自动重试。"});buttons()}}}
/**
 * Clears first so no rows from an older load survive. A null policy gives an empty rule list with
 * keywordOnly off.
 */
private fun refresh(){clear();runTask("正在核对客户并读取草稿…",KeywordDraftClient::load){(loaded,value)->account=loaded;snapshot=value;only.isChecked=value.policy?.keywordOnly?:false;value.policy?.rules.orEmpty().forEach(::addRule);status.text="客户 ${loaded.tenantName} · 草稿版本 ${value.revision}。保存不代表直播已启用。"}}
/**
 * The server review is accepted only if the account, snapshot and re-read form still equal what
 * was sent. The confirm button checks all of these again plus current(), so edits made while the
 * dialog is open force a new review.
 */
private fun prepare(){val expected=account?:return;val old=snapshot?:return;val new=try{read()}catch(e:Exception){status.text=e.message?:"请检查规则。";return};runTask("正在核对草稿与客户…",{client->client.prepare(expected,old,new)}){review->if(account!=expected||snapshot!=old||runCatching{read()}.getOrNull()!=new){status.text="内容已改变，请重新审核。";return@runTask};dialog=AlertDialog.Builder(this).setTitle("核对草稿内容").setMessage(buildString{append("仅保存草稿，不会自动生效。\n");append("模式：${if(new.keywordOnly)"仅关键词" else "允许其他回复路径"}\n");append("规则：${new.rules.size} 条\n");new.rules.forEachIndexed{i,rule->append("\n${i+1}. ${rule.keyword} · ${KeywordDraftPolicy.matches[rule.match]} · 优先级 ${rule.priority}\n${rule.text}\n")}}).setNegativeButton("返回",null).setPositiveButton("确认保存草稿"){_,_->if(!current()||account!=expected||snapshot!=old||runCatching{read()}.getOrNull()!=new){status.text="身份或内容已变化，请重新读取审核。";return@setPositiveButton};save(expected,old,review)}.show()}}
/**
 * A result is applied only if the same account and snapshot are still loaded. The form is then
 * compared with review.policy to warn that newer edits were not part of this save.
 */
private fun save(expected:CreditInstanceAccount,old:KeywordDraftSnapshot,review:KeywordDraftReview){runTask("正在保存草稿…",{it.save(expected,review)}){next->if(account!=expected||snapshot!=old)return@runTask;snapshot=next;val changed=runCatching{read()}.getOrNull()!=review.policy;status.text="已保存草稿版本 ${next.revision}${if(changed)"；当前输入已变化，尚未保存。规则尚未启用。" else "；规则尚未启用。"}"}}
override fun onResume(){super.onResume();alive=true}
/**
 * Leaving the screen always ends it, so returning needs a fresh activity and a fresh connection
 * capture.
 */
override fun onPause(){invalidate();super.onPause();if(!isFinishing)finish()}
/**
 * shutdownNow interrupts a task still on the worker, and its posted result is already dropped by
 * the new generation.
 */
override fun onDestroy(){invalidate();if(::prefs.isInitialized)listener?.let(prefs::unregisterOnSharedPreferenceChangeListener);worker.shutdownNow();super.onDestroy()}
}
