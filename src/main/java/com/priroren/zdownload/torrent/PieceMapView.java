/*
 * Draws a torrent's piece map as a 20 by 20 grid of cells, coloured one way for pieces it has and
 * another for pieces it lacks. The piece array is fetched from the Torrent singleton on the first
 * draw after construction, or after clearPieces drops it and asks for a redraw. Up to 400 pieces
 * map one to one onto cells, and larger counts are sampled across the grid.
 */
package com.priroren.zdownload.torrent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.galnoto.util.CommonUtils;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.util.AppUtils;

public class PieceMapView extends View {
    /**
     * Static, so each new instance sets this one-dp padding for every PieceMapView.
     */
    private static int cellPadding = 2;
    
    boolean pieces[];

    private static final int GRID_WIDTH = 20;
    private static final int GRID_HEIGHT = 20;
    
    String hash;
    
    Paint missingPaint;
    Paint havePaint;
    
    public PieceMapView(Context context, String hash) {
        super(context);
        this.hash = hash;
        cellPadding = CommonUtils.dpToPx(context, 1);
        missingPaint = new Paint();
        havePaint = new Paint();
        if (AppUtils.isDarkTheme()) {
        	missingPaint.setColor(0xFF424242);
        	havePaint.setColor(0xFF9E9EAA);
        }
        else {
        	missingPaint.setColor(0xFFEEEEEE);
        	havePaint.setColor(0xFF2196F3);
        }
    }
    

    public PieceMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public void clearPieces() {
        pieces = null;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
	        if (pieces == null) {
	        	pieces = Torrent.getInstance().getTorrentPieces(hash);
	        }
	
	        if (pieces != null) {
	        	int pieceCnt = pieces.length;
	        	
	        	int w = canvas.getWidth();
	        	int h = canvas.getHeight();
	        	// Cell size is truncated, but cell positions use c*w/GRID_WIDTH so the remainder
	        	// spreads over the grid: with w=405 cells are 20 wide, yet column 19 starts at 384
	        	// rather than 380.
	        	int cellWidth = w / GRID_WIDTH;
	        	int cellHeight = h / GRID_HEIGHT;
	            int idx = 0;
	        	for (int r=0; r<GRID_HEIGHT; r++) {
	        		for (int c=0; c<GRID_WIDTH;c++) {
	        			idx = (r * GRID_WIDTH) + c;
	        			// Samples evenly across the pieces: with 1000 pieces, cell 10 reads piece
	        			// 10*1000/400 = 25.
	        			if (pieceCnt > 400) {
	        				//too many pieces, just scaling?
	        				idx = idx * pieceCnt/400;
	        			}
	        			
	        			// With fewer than 400 pieces, the first index past the end stops drawing
	        			// and leaves the rest of the grid blank.
	        			if (idx >= pieceCnt) {
	        				return;
	        			}
	        			boolean piece = pieces[idx];
	        			int left = (c * w) / GRID_WIDTH;
	        			int top = (r * h) / GRID_HEIGHT;
	        			canvas.drawRect(left + cellPadding, 
	                                top + cellPadding,
	        						left + cellWidth + 1 - cellPadding, 
	        						top + cellHeight + 1 - cellPadding, 
	        						piece?havePaint:missingPaint);
	        		}
	        	}
	        }
    	}
    	catch (Exception e) {
    		
    	}
    }
}
