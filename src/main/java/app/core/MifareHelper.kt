/*
 * Talks to MIFARE Classic cards over Android NFC: it reports whether NFC is present and enabled,
 * probes a connection with retries, reads blocks, and writes blocks after checking the card. Each
 * method that connects also closes the tag in its own finally block, so no connection is ever
 * handed from one call to the next. A block number is mapped to its sector, that sector is
 * authenticated with key A from the SessionData, and one 16-byte block is read or written as hex.
 * Writes first confirm that the tag id matches SessionData.bytes and that every block in
 * sharedBlocks still holds its expected hex. Each written value is then stored back into
 * sharedBlocks, so the next check expects it. Lower-level failures are logged and turned into
 * ClientException codes.
 */
package app.core

import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.TagLostException
import android.nfc.tech.MifareClassic
import android.os.Vibrator
import app.errors3.ClientException
import app.nfc.NfcAsyncTask
import app.session.SessionData
import booking.model.Block
import booking.model.OrderedBlock
import java.io.IOException

/**
 * All behaviour lives in the companion object, so callers use it statically and the only shared
 * state is the cached adapter.
 */
class MifareHelper {

    /**
     * Result of getNfcState: NOT_AVAILABLE when no adapter could be obtained, otherwise ON or OFF
     * from the adapter's enabled flag.
     */
    enum class NfcState {
        NOT_AVAILABLE,
        OFF,
        ON
    }

    companion object {
        private val tag = MifareHelper::class.java.name
        /**
         * Sector arithmetic divides a block number by this: block 9 / 4 gives sector 2, which
         * holds blocks 8 to 11.
         */
        private const val blocksPerSector = 4
        /**
         * Upper bound for the timeout in connectWithRetry, also returned by getMaxWaitMs.
         */
        private const val maxWaitMs: Long = 30000
        private const val vibrateMs : Long = 300
        /**
         * Number of key A authentication attempts per sector before the operation fails.
         */
        private const val retryCount = 5
        /**
         * Pause between failed connection attempts in connectWithRetry.
         */
        private const val retryDelayMs : Long = 1000

        /**
         * Once set, this is cached for the process and never looked up again, while the enabled
         * flag is read fresh on each getNfcState call.
         */
        private var adapter: NfcAdapter? = null

        private fun initAdapter(context: Context?){
            if(MifareHelper.adapter == null)
                MifareHelper.adapter = (context?.getSystemService(Context.NFC_SERVICE) as NfcManager).defaultAdapter
        }

        fun getNfcState(context: Context?) : NfcState {
            // The lookup is repeated on every call until an adapter is found; a device without NFC
            // hardware has a null default adapter and so stays NOT_AVAILABLE.
            if(MifareHelper.adapter == null) {
                initAdapter(context)
            }
            return if(MifareHelper.adapter == null) {
                NfcState.NOT_AVAILABLE
            } else if(MifareHelper.adapter!!.isEnabled) {
                NfcState.ON
            } else {
                NfcState.OFF
            }
        }

        /**
         * Orders by the order field, not by block number, so writeBlocks writes in the sequence
         * the caller assigned.
         */
        private fun compareByBlock(b1: OrderedBlock, b2: OrderedBlock) = b1.order.compareTo(b2.order)

        /**
         * Runs at least once even when maxNumAttempts is zero or less, because the do-while tests
         * after the call; with retryCount 5 it makes up to five calls. Exceptions from the card,
         * such as a lost tag, are not caught here and reach the caller's catch blocks.
         */
        private fun authenticateSector(mifareClassic: MifareClassic, sector: Int, key: ByteArray, maxNumAttempts: Int) : Boolean {
            var numAttempts = 0
            var authenticated = false
            do {
                numAttempts++
                authenticated = mifareClassic.authenticateSectorWithKeyA(sector, key)
            } while(!authenticated && numAttempts < maxNumAttempts)

            if(authenticated) {
                AppLog.verboseDetails(tag, "authenticateSectorWithKeyA",
                        String.format("autenticado en el sector %d con %d intentos", sector, numAttempts))
            }
            return authenticated
        }

        /**
         * Opens no connection; it compares the id the tag already carries with SessionData.bytes
         * byte by byte, so a different card presented mid-session is refused before anything is
         * written.
         */
        private fun checkCardIdentifier(mifareClassic: MifareClassic?, nfcOperationData: SessionData?){
            try {
                if (mifareClassic == null) {
                    AppLog.logError(tag, "checkCardIdentifier",
                            "mifareClassic nulo")
                    throw ClientException(20003)
                }

                if (mifareClassic.tag == null) {
                    AppLog.logError(tag, "checkCardIdentifier",
                            "mifareClassic.getTag()")
                    throw ClientException(20004)
                }

                if (mifareClassic.tag.id == null) {
                    AppLog.logError(tag, "checkCardIdentifier",
                            "mifareClassic.getTag().getId()")
                    throw ClientException(20005)
                }

                if (nfcOperationData == null) {
                    AppLog.logError(tag, "checkCardIdentifier",
                            "nfcOperationData nulo")
                    throw ClientException(20006)
                }

                val expectedTagId = nfcOperationData.bytes

                if (expectedTagId == null) {
                    AppLog.logError(tag, "checkCardIdentifier",
                            "expectedTagID nulo")
                    throw ClientException(20013)
                }

                if (!mifareClassic.tag.id.contentEquals(expectedTagId)) {
                    AppLog.logError(tag, "checkCardIdentifier",
                            "tagID diferente al expectedTagID")
                    throw ClientException(20014)
                }
            } catch (e: ClientException) {
                throw e
            } catch (e: Exception) {
                AppLog.logErrorWithException(tag, "checkCardContent", e)
                throw ClientException(20000)
            }
        }

        /**
         * Opens its own connection and reads every block listed in sharedBlocks in ascending block
         * order. Each block must equal the stored hex exactly. The finally closes the tag, so
         * callers that go on to write must connect again.
         */
        private fun checkCardContent(mifareClassic: MifareClassic?, nfcOperationData: SessionData?){
            try {
                if (mifareClassic == null) {
                    AppLog.logError(tag, "checkCardContent",
                            "mifareClassic nulo")
                    throw ClientException(20003)
                }

                // Connecting after the null check but before the SessionData checks means those
                // later failures still reach the finally that closes the tag.
                mifareClassic.connect()

                if (nfcOperationData == null) {
                    AppLog.logError(tag, "checkCardContent",
                            "nfcOperationData nulo")
                    throw ClientException(20006)
                }

                val expectedCardContent: MutableMap<Int, Block>? = nfcOperationData.sharedBlocks
                if (expectedCardContent == null) {
                    AppLog.logError(tag, "checkCardContent",
                            "expectedCardContent nulo")
                    throw ClientException(20015)
                }

                if(expectedCardContent.isEmpty()) {
                    AppLog.logError(tag, "checkCardContent",
                            "expectedCardContent vacio")
                    throw ClientException(20016)
                }

                // Sorting the keys visits sectors in ascending order; a sector with several listed
                // blocks is authenticated again for each of them.
                val blocks2Compare = expectedCardContent.keys.sorted()

                // lectura y comparacion de los bloques
                for (i in blocks2Compare) {
                    val currentBlock = i
                    val currentSector = currentBlock / blocksPerSector

                    // Key A for reading comes from getName for the sector; a null value fails the
                    // !! and ends as the generic code.
                    val key = HexUtils.hexToBytes(nfcOperationData.getName(currentSector)!!)

                    val authenticated = authenticateSector(mifareClassic, currentSector, key, retryCount)
                    if (!authenticated){
                        AppLog.logError(tag, "checkCardContent",
                                "fallo de autenticación en el sector del bloque " + currentBlock)
                        throw ClientException(20009)
                    }
                    else {
                        AppLog.debugDetails(tag, "checkCardContent",
                                String.format("autenticado en el bloque %d del sector %d", currentBlock, currentSector))
                    }

                    val result = mifareClassic.readBlock(currentBlock)
                    // Keeps the 16 bytes of one block before converting to hex; the string
                    // comparison below is case sensitive, so the stored hex must use the casing
                    // bytesToHex produces.
                    val result16 = result.copyOfRange(fromIndex = 0, toIndex = 16)
                    val block = HexUtils.bytesToHex(result16)

                    if (block != expectedCardContent[currentBlock]!!.bytes) {
                        AppLog.logError(tag, "checkCardContent",
                                "contenido del bloque " + currentBlock + " diferente")
                        throw ClientException(20017)
                    }
                }

                AppLog.debugDetails(tag, "checkCardContent", "ok")
            } catch (e: ClientException) {
                throw e
            } catch (e: TagLostException) {
                AppLog.logErrorWithException(tag, "checkCardContent", e)
                throw ClientException(20002)
            } catch (e: IOException) {
                AppLog.logErrorWithException(tag, "checkCardContent", e)
                throw ClientException(20001)
            } catch (e: Exception) {
                AppLog.logErrorWithException(tag, "checkCardContent", e)
                throw ClientException(20000)
            } finally {
                // Errors while closing are swallowed so they cannot replace the exception already
                // being thrown.
                try {
                    if (mifareClassic != null && mifareClassic.isConnected) {
                        mifareClassic.close()
                    }
                } catch (e: IOException) {}
            }
        }

        fun getMaxWaitMs() : Long {
            return maxWaitMs
        }

        /**
         * Only checks that a connection can be opened: it connects and the finally closes the tag
         * at once. IOExceptions, lost tags included since there is no separate catch, map to
         * 20001.
         */
        fun validate(mifareClassic: MifareClassic?) {

            AppLog.debugDetails(tag,"checkMifareClassicConnnection", "Antes de leer bloques en la tarjeta")

            try {
                // verificamos que el objeto mifareclassic no sea nulo.
                if(mifareClassic == null) {
                    AppLog.logError(tag,"checkMifareClassicConnnection",
                            "mifareClassic nulo")

                    throw ClientException(20003)
                }

                mifareClassic.connect()

            } catch (e: IOException) {
                AppLog.logErrorWithException(tag, "checkMifareClassicConnnection", e)
                throw ClientException(20001)
            } catch (e: Exception) {
                AppLog.logErrorWithException(tag,"checkMifareClassicConnnection", e)
                throw ClientException(20000)
            } finally {
                try {
                    if (mifareClassic != null && mifareClassic.isConnected) {
                        mifareClassic.close()
                    }
                } catch (e: IOException) {}
            }
        }

        /**
         * Probes the tag until connect succeeds, the deadline passes, or the task is cancelled or
         * aborted. The inner finally closes the tag after every attempt, successful ones too, so
         * the caller gets a closed tag back and must connect again before reading or writing.
         */
        fun connectWithRetry(mifareClassic: MifareClassic, timeout: Long, task: NfcAsyncTask<*,*,*>?) {
            // Clamps the timeout into 1..maxWaitMs: 0 becomes 1, 45000 becomes 30000, and 5000
            // stays 5000.
            val safeTimeout = if(timeout < 1) 1L else if (timeout < maxWaitMs) timeout else maxWaitMs
            val deadline = System.currentTimeMillis()+safeTimeout
            var exception: ClientException? = null
            // Records that this call made the dialog cancelable, so the outer finally resets only
            // what this call changed.
            var ex = false
            var connected = false

            try {
                do{
                    try {
                        try {
                            mifareClassic.connect()
                            connected = true
                        } catch (e: IOException) {
                            AppLog.logErrorWithException(tag, "waitForConnection", e)
                            // Only the first failure sets the code and makes the dialog
                            // cancelable; later failures leave both alone.
                            if(exception == null) {
                                exception = ClientException(20002)
                                if(null != task) {
                                    task.dialogCancelable = true
                                    ex = true
                                }
                            }

                            // vibrate and wait before the next attempt
                            try {
                                if(null != task?.context) {
                                    task.context?.let {
                                        (it.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
                                                .vibrate(vibrateMs)
                                    }
                                }
                                // Each failed attempt waits one second, so a 3000 ms timeout
                                // allows roughly three or four attempts. Errors from vibrating or
                                // sleeping, interruption included, are ignored and the loop
                                // continues.
                                Thread.sleep(retryDelayMs)
                            } catch (e: Exception) {}
                        } catch (e: Exception) {
                            AppLog.logErrorWithException(tag, "waitForConnection", e)
                            throw ClientException(20000)
                        }
                    } finally {
                        try {
                            if (mifareClassic.isConnected) {
                                mifareClassic.close()
                            }
                        } catch (e: IOException) {}
                    }
                } while(!connected && System.currentTimeMillis() <= deadline
                        && !(task != null && (task.cancelled || task.aborted)))

                // The first recorded code is thrown; 20001 is used when no IOException was
                // recorded.
                if(!connected){
                    if (exception == null) {
                        exception = ClientException(20001)
                    }
                    throw exception!!
                }
            } finally {
                // Runs on success, failure and cancel alike, so the dialog does not stay
                // cancelable after this call.
                if (ex && null != task) {
                    task.dialogCancelable = false
                }
            }
        }

        /**
         * Returns one Block per entry of lstBlocks, in the same order, each with its number and 16
         * bytes as hex; a repeated number is read again. Any failure throws, so a returned array
         * has no null entries.
         */
        fun readBlocks(mifareClassic: MifareClassic?, lstBlocks: ArrayList<Int>?, nfcOperationData: SessionData?): Array<Block?> {

            AppLog.debugDetails(tag,"readBlocks",
                    "Antes de leer bloques en la tarjeta.")

            try {
                // verificamos que el objeto mifareclassic no sea nulo.
                if(mifareClassic == null) {
                    AppLog.logError(tag,"readBlocks",
                            "mifareClassic nulo")
                    throw ClientException(20003)
                }

                if (nfcOperationData == null) {
                    AppLog.logError(tag,"readBlocks",
                            "nfcOperationData nulo")
                    throw ClientException(20006)
                }

                if (lstBlocks == null) {
                    AppLog.logError(tag,"readBlocks",
                            "lstBlocks nulo")
                    throw ClientException(20007)
                }

                if(lstBlocks.isEmpty()) {
                    AppLog.logError(tag,"readBlocks",
                            "lstBlocks vacio")
                    throw ClientException(20008)
                }

                // Connecting only after all input checks means a refused request never opens the
                // tag.
                mifareClassic.connect()

                val blocks = arrayOfNulls<Block>(lstBlocks.size)

                for(i in lstBlocks.indices){
                    val currentBlock = lstBlocks[i]
                    val currentSector = currentBlock / blocksPerSector

                    val key = HexUtils.hexToBytes(nfcOperationData.getName(currentSector)!!)

                    // Each block authenticates its sector anew, even when the previous block was
                    // in the same sector.
                    val authenticated = authenticateSector(mifareClassic, currentSector, key, retryCount)
                    if(!authenticated){
                        AppLog.logError(tag, "readBlocks",
                                "fallo de autenticación en el sector del bloque " + lstBlocks[i])
                        throw ClientException(20009)
                    }
                    else {
                        AppLog.debugDetails(tag, "readBlocks",
                                String.format("autenticado en el bloque %d del sector %d", currentBlock, currentSector))
                    }
                    val block = Block()
                    block.num = currentBlock
                    block.bytes = HexUtils.bytesToHex(lstBlocks[i].let { mifareClassic.readBlock(it) }.copyOfRange(0,16))
                    blocks[i] = block
                }

                return blocks

            } catch (e: ClientException) {
                throw e
            } catch (e: TagLostException) {
                AppLog.logErrorWithException(tag, "readBlock", e)
                throw ClientException(20002)
            } catch (e: IOException) {
                AppLog.logErrorWithException(tag, "readBlock", e)
                throw ClientException(20001)
            } catch (e: Exception) {
                AppLog.logErrorWithException(tag,"readBlock", e)
                throw ClientException(20000)
            } finally {
                try {
                    if (mifareClassic != null && mifareClassic.isConnected) {
                        mifareClassic.close()
                    }
                } catch (e: IOException) {}
            }
        }

        /**
         * Writes one block after checking identity and content. It returns true whenever it
         * returns normally, because every failure throws.
         */
        fun writeBlock2Save(mifareClassic: MifareClassic?, block2Save: OrderedBlock?, nfcOperationData: SessionData): Boolean {
            AppLog.debugDetails(tag, "writeBlock2Save",
                    "antes de escribir el bloque en la tarjeta.")

            try {
                checkCardIdentifier(mifareClassic, nfcOperationData)
                checkCardContent(mifareClassic, nfcOperationData)

                if (block2Save == null) {
                    AppLog.logError(tag, "writeBlock2Save",
                            "block2Save nulo")
                    throw ClientException(20010)
                }

                // checkCardContent closed its connection in its finally, so the tag is connected
                // again here.
                mifareClassic!!.connect()

                //check data
                var content = if (null == block2Save.bytes || 0 == block2Save.bytes?.length) nfcOperationData.blocks!![block2Save.num]!!.bytes
                    else block2Save.bytes

                val currentBlock = block2Save.num
                val currentSector = currentBlock / blocksPerSector

                // Writes take key A from getLocalizedName, while reads and content checks use
                // getName, so both must give a key for this sector.
                val stringKey = nfcOperationData.getLocalizedName(currentSector)
                val key = HexUtils.hexToBytes(stringKey!!)

                val authenticated = authenticateSector(mifareClassic, currentSector, key, retryCount)
                if(!authenticated){
                    AppLog.logError(tag, "writeBlock2Save",
                            "fallo de autenticación en el sector del bloque " + block2Save.num)
                    throw ClientException(20009)
                }
                else {
                    AppLog.debugDetails(tag, "writeBlock2Save",
                            String.format("autenticado en el bloque %d del sector %d", currentBlock, currentSector))
                }
                // content is block2Save.bytes, or, when that is null or empty, the hex of the same
                // block number in SessionData.blocks; a missing entry fails the !! and ends as the
                // generic code. Only the first 16 decoded bytes are written, and fewer than 16
                // make copyOfRange throw, which also ends as the generic code.
                val bytes = HexUtils.hexToBytes(content!!)
                //write data
                mifareClassic.writeBlock(block2Save.num, bytes.copyOfRange(0,16))

                //update data block in session
                val currentWrittenBlock = Block()
                currentWrittenBlock.bytes = content
                // Storing the written hex in sharedBlocks makes the next checkCardContent expect
                // the new value instead of the old one; the stored Block carries only bytes.
                nfcOperationData.putSharedBlock(block2Save.num, currentWrittenBlock)

                AppLog.debugDetails(tag, "writeBlock2Save",
                        "se ha escrito 1 bloque en la tarjeta.")
            } catch (e: ClientException) {
                throw e
            } catch (e: TagLostException) {
                AppLog.logErrorWithException(tag, "writeBlock2Save", e)
                throw ClientException(20002)
            } catch (e: IOException) {
                AppLog.logErrorWithException(tag, "writeBlock2Save", e)
                throw ClientException(20001)
            } catch (e: Exception) {
                AppLog.logErrorWithException(tag, "writeBlock2Save", e)
                throw ClientException(20000)
            } finally {
                try {
                    if (mifareClassic != null && mifareClassic.isConnected) {
                        mifareClassic.close()
                    }
                } catch (e: IOException) {}
            }
            return true
        }

        /**
         * Sorts the caller's list in place by order and writes each block in turn. A failure
         * partway leaves the earlier blocks written on the card and already recorded in
         * sharedBlocks.
         */
        fun writeBlocks(mifareClassic: MifareClassic?, blocks2Save: MutableList<OrderedBlock>?, nfcOperationData: SessionData?): Boolean {

            AppLog.debugDetails(tag, "writeBlocks",
                    "antes de escribir los bloques en la tarjeta.")

            var numBlocksSaved = 0
            // Number of the block being handled, attached to lower-level failures; it stays -1
            // when the failure comes before the first block, as with the reconnect below.
            var blockSaved = -1

            try {
                // Both checks run before this method connects; checkCardContent opens and closes
                // its own connection.
                checkCardIdentifier(mifareClassic, nfcOperationData)
                checkCardContent(mifareClassic, nfcOperationData)

                if (blocks2Save == null) {
                    AppLog.logError(tag, "writeBlocks",
                            "blocks2Save nulo")
                    throw ClientException(20011)
                }

                if (blocks2Save.isEmpty()) {
                    AppLog.logError(tag, "writeBlocks",
                            "blocks2Save vacio")
                    throw ClientException(20012)
                }

                mifareClassic!!.connect()

                AppLog.debugDetails(tag, "writeBlocks",
                        String.format("se van a escribir %s bloques en la tarjeta.", blocks2Save.size))

                // sortWith changes the list that was passed in, so the caller sees the new order.
                blocks2Save.sortWith(Comparator<OrderedBlock>{b1, b2 -> compareByBlock(b1,b2)})

                blocks2Save.forEach { block2Save ->
                    blockSaved = block2Save.num
                    val block2WriteBytes = if (null == block2Save.bytes || 0 == block2Save.bytes?.length)
                            nfcOperationData?.blocks!![block2Save.num]!!.bytes
                        else block2Save.bytes

                    val currentBlock = block2Save.num
                    val currentSector = currentBlock / blocksPerSector

                    val stringKey = nfcOperationData?.getLocalizedName(currentSector)
                    val key = HexUtils.hexToBytes(stringKey!!)

                    val authenticated = authenticateSector(mifareClassic, currentSector, key, retryCount)
                    if (authenticated) {
                        AppLog.debugDetails(tag, "writeBlocks",
                                String.format("autenticado en el bloque %d del sector %d", currentBlock, currentSector))
                        //write data
                        val arrByte = HexUtils.hexToBytes(block2WriteBytes!!)
                        mifareClassic.writeBlock(currentBlock, arrByte.copyOfRange(0,16))
                        numBlocksSaved += 1

                        //update data block in session
                        val currentWrittenBlock = Block()
                        currentWrittenBlock.bytes = block2WriteBytes
                        nfcOperationData?.putSharedBlock(currentBlock, currentWrittenBlock)
                    } else {
                        AppLog.logError(tag, "writeBlocks",
                                "fallo de autenticación en el sector del bloque " + currentBlock)
                        // The exception carries the block whose sector could not be authenticated;
                        // the blocks before it were already written.
                        throw ClientException(20009, block2Save.num)
                    }
                }

                AppLog.debugDetails(tag, "writeBlocks",
                        String.format("se han escrito %s bloques en la tarjeta.", numBlocksSaved))
            } catch (e: ClientException) {
                // ClientExceptions, including those from the two checks, keep their code and get
                // no block number.
                throw e
            } catch (e: TagLostException) {
                AppLog.logErrorWithException(tag, "writeBlocks", e)
                throw ClientException(20002, blockSaved)
            } catch (e: IOException) {
                AppLog.logErrorWithException(tag, "writeBlocks", e)
                throw ClientException(20001, blockSaved)
            } catch (e: Exception) {
                AppLog.logErrorWithException(tag, "writeBlocks", e)
                throw ClientException(20000, blockSaved)
            } finally {
                try {
                    if (mifareClassic != null && mifareClassic.isConnected) {
                        mifareClassic.close()
                    }
                } catch (e: IOException) {}
            }
            // Any block that is not written throws above, so a normal return always finds the
            // counter equal to the list size.
            return numBlocksSaved == blocks2Save!!.size
        }
    }
}
