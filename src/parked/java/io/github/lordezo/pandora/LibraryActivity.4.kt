package io.github.lordezo.pandora

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun LibraryCard(
    entry: LibraryEntry,
    isDark: Boolean,
    backdrop: LibraryBackdrop,
    playback: LibraryPlayback,
    layout: LibraryLayout = LibraryLayout.STANDARD,
    onDelete: () -> Unit,
    isFavorite: Boolean = false,
    isHighlighted: Boolean = false,
    isEnabled: Boolean = false,
    onLongClick: () -> Unit = {},
    onShare: () -> Unit = {},
    onRename: () -> Unit = {},
    onMove: () -> Unit = {},
    onAddToCollection: () -> Unit = {},
    onDetails: () -> Unit = {},
    onOpen: (() -> Unit)? = null,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    val artwork by rememberLibraryArtwork(entry)
    // Keyed on artwork so the thumbnail colour is only recomputed when the artwork changes. With
    // no artwork the colour is null, and the palette is built from null.
    val pageColor = remember(artwork) { artwork?.let(::libraryThumbnailColor) }
    // Rebuilt when the page colour or the theme flips, so a card never keeps a stale palette after
    // a dark-mode switch.
    val palette = remember(pageColor, isDark) { libraryPalette(pageColor, isDark) }
    
    var showMenu by remember { mutableStateOf(false) }

    val cardShape = RoundedCornerShape(16.dp)
    
    // Transparent colour lets the glass modifier show through. Border rules: DETAILS with no
    // highlight has no border, a highlighted card gets a 3dp opaque border, and every other case
    // gets a 1dp border at 25% alpha.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .libraryCardGlass(palette = palette, backdrop = backdrop)
            .combinedClickable(
                onLongClick = onLongClick,
                onClick = onClick
            ),
        shape = cardShape,
        color = Color.Transparent,
        contentColor = palette.content,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = if (layout == LibraryLayout.DETAILS && !isHighlighted) null else BorderStroke(if (isHighlighted) 3.dp else 1.dp, palette.content.copy(alpha = if (isHighlighted) 1f else 0.25f))
    ) {
        // Outer padding and item spacing share the same value for each layout. DETAILS_WORK uses
        // zero for both, so the art sits flush with the text.
        Row(
            modifier = Modifier.padding(
                when (layout) {
                    LibraryLayout.DETAILS -> 8.dp
                    LibraryLayout.COMPACT -> 10.dp
                    LibraryLayout.STANDARD -> 12.dp
                    LibraryLayout.DETAILS_WORK -> 0.dp
                }
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(
                when (layout) {
                    LibraryLayout.DETAILS -> 8.dp
                    LibraryLayout.COMPACT -> 10.dp
                    LibraryLayout.STANDARD -> 12.dp
                    LibraryLayout.DETAILS_WORK -> 0.dp
                }
            )
        ) {
            Box(contentAlignment = Alignment.BottomEnd) {
                LibraryArt(
                    artwork = artwork, 
                    size = when (layout) {
                        LibraryLayout.DETAILS_WORK -> 80.dp
                        LibraryLayout.COMPACT -> 76.dp
                        else -> 96.dp
                    },
                    thumbnailPath = entry.thumbnailPath,
                    isDetails = layout == LibraryLayout.DETAILS_WORK,
                    isSquare = layout == LibraryLayout.STANDARD || layout == LibraryLayout.DETAILS_WORK,
                    aspectRatio = if (layout == LibraryLayout.STANDARD) 0.7f else if (layout == LibraryLayout.DETAILS_WORK) 0f else 1f,
                    modifier = if (isHighlighted) {
                        // Dims the art to 40% while highlighted so the checkmark overlay stands
                        // out against it.
                        Modifier.alpha(0.4f) 
                    } else Modifier
                )
                
                // Thin line + checkmark
                if (isHighlighted) {
                    // The overlay fills the box that the art sizes. Only the layouts without the
                    // circle backdrop are inset by 4dp.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(if (layout == LibraryLayout.STANDARD || layout == LibraryLayout.COMPACT) 0.dp else 4.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Solid very light white background for visibility
                        if (layout == LibraryLayout.STANDARD || layout == LibraryLayout.COMPACT) {
                            Box(
                                Modifier
                                    .size(44.dp)
                                    .background(Color.White.copy(alpha = 0.95f), CircleShape)
                            )
                        }
                        
                        // Checkmark path
                        Canvas(modifier = Modifier.size(if (layout == LibraryLayout.STANDARD || layout == LibraryLayout.COMPACT) 18.dp else 12.dp)) {
                            val w = size.width
                            val h = size.height
                            // Points are fractions of the canvas. On the 18dp canvas they land at
                            // (1.8, 9), (7.2, 14.4) and (16.2, 3.6) dp, forming a short
                            // down-stroke and a long up-stroke.
                            val path = Path().apply {
                                moveTo(w * 0.1f, h * 0.5f)
                                lineTo(w * 0.4f, h * 0.8f)
                                lineTo(w * 0.9f, h * 0.2f)
                            }
                            // The stroke stays 2.5dp on both the 18dp and the 12dp canvas, so the
                            // smaller mark draws relatively heavier.
                            drawPath(
                                path = path,
                                color = Color(0xFF00C853),
                                style = Stroke(
                                    width = 2.5.dp.toPx(),
                                    cap = androidx.compose.ui.graphics.StrokeCap.Round,
                                    join = androidx.compose.ui.graphics.StrokeJoin.Round
                                )
                            )
                        }
                    }
                }
            }
            LibraryMetadata(
                entry, 
                palette, 
                playback, 
                layout = layout,
                isFavorite = isFavorite,
                onMoreClick = { showMenu = true },
                modifier = Modifier.weight(1f)
            )
        }

        // The menu is only composed while it is open. Each item closes it before calling its
        // action, so the action sees the menu already dismissed.
        if (showMenu) {
            val menuPalette = libraryPalette(pageColor, isDark)
            LibraryDropdownMenu(
                expanded = showMenu, 
                onDismissRequest = { showMenu = false }, 
                palette = menuPalette
            ) {
                if (supportsOC(entry)) DropdownMenuItemJc(text = { Text(stringResource(R.string.action_add_to_collections)) }, leadingIcon = { Icon(Icons.Default.Widgets, null) }, onClick = { showMenu = false; onAddToCollection() })
                if (collectionIdOf(entry) != null) DropdownMenuItemJc(text = { Text(stringResource(R.string.action_add_to_collections)) }, leadingIcon = { Icon(Icons.Default.Widgets, null) }, onClick = { showMenu = false; onAddToCollection() })
                DropdownMenuItemJc(text = { Text(stringResource(R.string.action_details)) }, leadingIcon = { Icon(Icons.Default.Info, null) }, onClick = { showMenu = false; onDetails() })
                // Open is offered only when the caller supplies a handler.
                if (onOpen != null) DropdownMenuItemJc(text = { Text(stringResource(R.string.action_open)) }, leadingIcon = { Icon(Icons.Default.FolderOpen, null) }, onClick = { showMenu = false; onOpen() })
                DropdownMenuItemJc(text = { Text(stringResource(R.string.action_share)) }, leadingIcon = { Icon(Icons.Default.Share, null) }, onClick = { showMenu = false; onShare() })
                DropdownMenuItemJc(text = { Text(stringResource(R.string.action_move)) }, leadingIcon = { Icon(Icons.Default.DriveFileMove, null) }, onClick = { showMenu = false; onMove() })
                DropdownMenuItemJc(text = { Text(stringResource(R.string.action_rename)) }, leadingIcon = { Icon(Icons.Default.Edit, null) }, onClick = { showMenu = false; onRename() })
                // Keeps Delete apart from the other actions.
                HorizontalDivider(color = menuPalette.content.copy(alpha = 0.06f))
                DropdownMenuItemJc(text = { Text(stringResource(R.string.action_delete)) }, leadingIcon = { Icon(Icons.Default.Delete, null) }, onClick = { showMenu = false; onDelete() })
            }
        }
    }
}
