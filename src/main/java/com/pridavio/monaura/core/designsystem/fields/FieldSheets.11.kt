package com.pridavio.monaura.core.designsystem.fields

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.pridavio.monaura.core.designsystem.LocalProUi
import com.pridavio.monaura.core.designsystem.ProUi
import com.pridavio.monaura.core.designsystem.TransactionMediaStore

@Composable@OptIn(ExperimentalMaterial3Api::class)
fun ImagesSheet(
    paths:List<String>,
    maxImages:Int=9,
    mediaStore:TransactionMediaStore,
    isImporting:Boolean,
    error:String?,
    onImport:(List<Uri>,()->Unit)->Unit,
    onRemove:(String)->Unit,
    onImportError:()->Unit,
    onDismiss:()->Unit,
    onCancel:()->Unit,
    visible:Boolean=true
){
    val context=LocalContext.current
    val launched=rememberSaveable{mutableStateOf(false)}
    val captureTarget=rememberSaveable{mutableStateOf<String?>(null)}
    val proUi=LocalProUi.current
    // Non-pro users are limited to a single image
    val imageLimit=if(proUi!=null&&!proUi.isPro())1 else maxImages
    val remaining=imageLimit-paths.size
    // Stays at least 1 when the limit is already reached; for example 9 images against a limit of
    // 9 gives remaining 0, so the single picker opens.
    val galleryMax=remaining.coerceAtLeast(1)
    // PickMultipleVisualMedia requires a limit of at least 2
    val pickMultiple=rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(galleryMax.coerceAtLeast(2))
    ){uris->
        if(uris.isNotEmpty())onImport(uris){}
    }
    val pickSingle=rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ){uri->
        if(uri!=null)onImport(listOf(uri)){}
    }
    val openGallery={
        val request=PickVisualMediaRequest(
            ActivityResultContracts.PickVisualMedia.ImageOnly
        )
        if(galleryMax==1)pickSingle.launch(request)else pickMultiple.launch(request)
    }
    val takePicture=rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ){saved->
        val target=captureTarget.value
        val file=mediaStore.captureFile(target)
        // Cleared before import so a later result never reuses this target.
        captureTarget.value=null
        if(saved&&file!=null){
            onImport(listOf(Uri.fromFile(file))){
                // The capture file is discarded only once the import reports completion.
                mediaStore.discardCapture(target)
            }
        }else{
            mediaStore.discardCapture(target)
        }
    }
    val openCamera:()->Unit={
        val intent=Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if(intent.resolveActivity(context.packageManager)==null){
            // With no camera app, no capture file is created.
            onImportError()
        }else runCatching{
            mediaStore.reclaimStaleCaptures()
            val file=mediaStore.createCaptureFile()
            val uri=FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
            // The path is saved before launching so the result callback can find the capture file,
            // and rememberSaveable keeps it if the activity is recreated meanwhile.
            captureTarget.value=file.absolutePath
            takePicture.launch(uri)
        }.onFailure{
            // If the failure came before the path was recorded, this passes null.
            mediaStore.discardCapture(captureTarget.value)
            captureTarget.value=null
            onImportError()
        }
    }
    // The launchers above are registered before this return, so they stay in place while the sheet
    // is hidden.
    if(!visible)return
    // Hiding is refused while an import is running.
    val sheetState=rememberModalBottomSheetState(
        skipPartiallyExpanded=true,
        confirmValueChange={
            it!=SheetValue.Hidden||!isImporting
        }
    )
    FieldSheet(
        onDismiss={
            if(!isImporting)onDismiss()
        },
        state=sheetState
    ) {
        imagesSheetContent(launched = launched, paths = paths, imageLimit = imageLimit, onCancel = onCancel, onDismiss = onDismiss, isImporting = isImporting, proUi = proUi, maxImages = maxImages, error = error, onRemove = onRemove, openCamera = openCamera, openGallery = openGallery)
    }
}

private fun addImage(proUi:ProUi?, paths:List<String>, finish:()->Unit){
    if(proUi!=null)proUi.addition(paths.size,1,finish)else finish()
}
