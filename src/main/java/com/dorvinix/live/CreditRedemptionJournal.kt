/*
 * Keeps a small list of credit redemption records for one endpoint and tenant scope as a single
 * encrypted binary file under a root directory. The begin, confirm and removeCompleted methods
 * each read a snapshot, check it and call write. That method serializes and seals the records,
 * syncs them to a pending file, moves it over the main file and reads the result back. read
 * prefers a leftover pending file and flags it so that finalizeLocal can finish the move, and
 * mutators refuse while that file exists. A lock and a held-stream entry are shared by every
 * journal on the same canonical root.
 */
package com.dorvinix.live

import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

internal class CreditRedemptionJournal(
    private val root: File,
    val endpointHash: String,
    val tenantId: String,
    private val crypto: CreditJournalCrypto,
    private val replace: (File,File)->Unit = { a,b -> java.nio.file.Files.move(a.toPath(), b.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE, java.nio.file.StandardCopyOption.REPLACE_EXISTING) },
    private val openOutput: (File) -> FileOutputStream = { java.io.FileOutputStream(it) },
    private val openInput: (File) -> InputStream = { java.io.FileInputStream(it) },
) {
    // The scope is the file name stem, the header string checked on read, and the context passed
    // to every seal, open and fingerprint call.
    val scope = CreditRedemptionModels.ownerKey(endpointHash,tenantId)
    private val file = File(root,"$scope.bin")
    // A leftover pending file means a write still has to be moved into place.
    private val temp = File(root,"$scope.pending")
    init{
        CreditRedemptionModels.hash(endpointHash)
        // The tenant id must start with a lowercase letter and be 1 to 48 characters of lowercase
        // letters, digits, underscore or hyphen, so "acme-1" passes and "Acme" fails.
        creditRequire(Regex("[a-z][a-z0-9_-]{0,47}").matches(tenantId),"credit_record_invalid")
        creditRequire(!java.nio.file.Files.isSymbolicLink(root.toPath()),"credit_journal_path")
        creditRequire(root.isDirectory || root.mkdirs(),"credit_journal_path")
    }
    // This comes after the init block that creates root, so the canonical path is taken from an
    // existing directory. Journals for different scopes in one root share this lock and the held
    // entry.
    private val key=root.canonicalPath
    private val lock=locks.computeIfAbsent(key){Any()}
    init{
        safe(file);safe(temp)
    }
    // Rejects a symlink and any file whose canonical parent is not the canonical root.
    private fun safe(f:File)=creditRequire(!java.nio.file.Files.isSymbolicLink(f.toPath())&&f.canonicalFile.parentFile==root.canonicalFile,"credit_journal_path")
    private fun available()=creditRequire(!held.containsKey(key),"credit_journal_close_pending")
    fun closePending()=held.containsKey(key)
    // Returns true when nothing is parked or the close succeeds. remove(key, it) drops only this
    // stream, and a repeated close failure returns false and keeps the entry.
    fun retryClose():Boolean=synchronized(lock){held[key]?.let{
        try{it.close();held.remove(key,it)}catch(_:Exception){return false}
    };true}
    private fun validate(records:List<CreditRedemptionRecord>){
        creditRequire(records.size<=32,"credit_journal_full")
        // Each record must pass model validation and belong to this journal's endpoint and tenant,
        // and request ids and code hashes must be unique.
        records.forEach{CreditRedemptionModels.validate(it);creditRequire(it.endpointHash==endpointHash&&it.tenantId==tenantId,"credit_journal_scope")}
        creditRequire(records.map{it.requestId}.toSet().size==records.size&&records.map{it.codeHash}.toSet().size==records.size,"credit_journal_invalid")
    }
    private fun readRecords(stream:DataInputStream):List<CreditRedemptionRecord>{
        // Layout: version int 1, scope string, record count, then the records. Trailing bytes
        // after the last record make the file invalid.
        creditRequire(stream.readInt()==1&&stream.readUTF()==scope,"credit_journal_invalid")
        val count=stream.readInt();creditRequire(count in 0..32,"credit_journal_invalid")
        return List(count){
            // The field order must match the writer in write exactly, with the receipt flag
            // followed by card id, unit, amount and event id.
            val requestId=stream.readUTF();val recordTenant=stream.readUTF()
            // The receipt shares the record's request and tenant ids.
            CreditRedemptionRecord(requestId,recordTenant,stream.readUTF(),stream.readUTF(),stream.readUTF(),stream.readUTF(),stream.readUTF(),
                if(stream.readBoolean())CreditRedemptionReceipt(requestId,recordTenant,stream.readUTF(),stream.readUTF(),stream.readLong(),stream.readUTF()) else null)
        }.also{creditRequire(stream.read()==-1,"credit_journal_invalid");validate(it)}
    }
    private fun decode(f:File):List<CreditRedemptionRecord>{
        safe(f)
        // Sealed files must be 28 to 65536 bytes inclusive.
        val length=f.length(); creditRequire(28L<=length&&length<65537L,"credit_journal_invalid")
        val stream=openInput(f); val encrypted=java.io.ByteArrayOutputStream(); val buffer=ByteArray(4096); try{
            // The size stays capped at 65536, so the requested length is at least 1. A file that
            // grows past the cap is caught by reading at most one extra byte.
            while(true){val read=stream.read(buffer,0,minOf(buffer.size,65537-encrypted.size())); if(read<0){break}; creditRequire(read>0,"credit_journal_invalid") ; encrypted.write(buffer,0,read) ; creditRequire(encrypted.size()<=65536,"credit_journal_invalid")}}
        finally{buffer.fill(0);try{stream.close()}catch(_:Exception){held[key]=stream;throw CreditIssue("credit_journal_close_pending")}}
        // Any decryption failure is reported as unreadable, as are parse failures below. The
        // plaintext is zeroed either way.
        val plain=try{crypto.open(scope,encrypted.toByteArray())}catch(_:Exception){throw CreditIssue("credit_journal_unreadable")}
        return try{java.io.DataInputStream(plain.inputStream()).use{readRecords(it)}}catch(_:Exception){throw CreditIssue("credit_journal_unreadable")}finally{plain.fill(0)}
    }
    // A pending file wins over the main file and sets needsFinalize. With neither file present,
    // the result is an empty snapshot.
    fun read():CreditJournalSnapshot = synchronized(lock){available();safe(file);safe(temp);if(temp.exists())CreditJournalSnapshot(decode(temp),true)else if(file.exists())CreditJournalSnapshot(decode(file),false)else CreditJournalSnapshot(emptyList(),false)}
    fun fingerprint(code:CreditCode):String=crypto.fingerprint(scope,code)
    private fun write(records:List<CreditRedemptionRecord>){
        // Refuses to overwrite an unfinished pending file.
        available();safe(file);safe(temp);creditRequire(!temp.exists(),"credit_journal_finalize_required");validate(records)
        val output=java.io.ByteArrayOutputStream(); java.io.DataOutputStream(output).use{
            it.writeInt(1);it.writeUTF(scope);it.writeInt(records.size)
            records.forEach{r->it.writeUTF(r.requestId);it.writeUTF(r.tenantId);it.writeUTF(r.endpointHash);it.writeUTF(r.originNamespace);it.writeUTF(r.originEpoch);it.writeUTF(r.originCredentialId);it.writeUTF(r.codeHash);it.writeBoolean(r.receipt!=null);r.receipt?.let{x->it.writeUTF(x.cardId);it.writeUTF(x.unit);it.writeLong(x.amount);it.writeUTF(x.eventId)}}
        }
        // The plaintext is zeroed even if seal throws.
        val plain=output.toByteArray();val encrypted=try{crypto.seal(scope,plain)}finally{plain.fill(0)}
        // This matches decode's upper bound, so a written file can always pass the size check on
        // read-back.
        creditRequire(encrypted.size<=65536,"credit_journal_invalid")
        val stream=openOutput(temp); var failure:Throwable?=null
        // A write failure is recorded and its partial file deleted here, so close is still
        // attempted, and a close failure is reported first.
        try{stream.write(encrypted);stream.flush();stream.fd.sync()}catch(error:Throwable){failure=error;temp.delete()}
        try{stream.close()}catch(_:Exception){held[key]=stream;throw CreditIssue("credit_journal_close_pending")}
        if(failure!=null)throw CreditIssue("credit_journal_write_failed")
        // The read-back compares decoded records by equality with the list written. A mismatch
        // throws after the main file has already been replaced.
        replace(temp,file) ; creditRequire(decode(file)==records,"credit_journal_readback_failed")
    }
    // After moving and verifying the pending file, it reads again so the returned snapshot has
    // needsFinalize false.
    fun finalizeLocal():CreditJournalSnapshot=synchronized(lock){available();val snapshot=read();if(snapshot.needsFinalize){replace(temp,file);creditRequire(decode(file)==snapshot.records,"credit_journal_readback_failed")};read()}
    // Rejects a record whose request id or code hash is already stored, and caps the journal at 32
    // records.
    fun begin(record:CreditRedemptionRecord)=synchronized(lock){val snapshot=read();creditRequire(!snapshot.needsFinalize,"credit_journal_finalize_required");creditRequire(snapshot.records.none{it.requestId==record.requestId||it.codeHash==record.codeHash},"credit_original_record_exists");creditRequire(snapshot.records.size<32,"credit_journal_full");write(snapshot.records+record)}
    // The receipt is attached only when the stored record equals the caller's copy and the receipt
    // carries the same request and tenant ids.
    fun confirm(original:CreditRedemptionRecord,receipt:CreditRedemptionReceipt)=synchronized(lock){val snapshot=read();creditRequire(!snapshot.needsFinalize,"credit_journal_finalize_required");val current=snapshot.records.singleOrNull{it.requestId==original.requestId};creditRequire(current==original&&receipt.tenantId==original.tenantId&&receipt.requestId==original.requestId,"credit_original_record_changed");write(snapshot.records.map{if(it==original)it.copy(receipt=receipt)else it})}
    // Only a record that has a receipt and still equals the stored copy can be removed.
    fun removeCompleted(original:CreditRedemptionRecord)=synchronized(lock){val snapshot=read();creditRequire(!snapshot.needsFinalize&&original.receipt!=null&&snapshot.records.singleOrNull{it.requestId==original.requestId}==original,"credit_original_record_changed");write(snapshot.records.filterNot{it.requestId==original.requestId})}
    // held keeps streams whose close failed; the journal stays blocked until retryClose succeeds.
    companion object { private val locks=ConcurrentHashMap<String,Any>(); private val held=ConcurrentHashMap<String,Closeable>() }
}
