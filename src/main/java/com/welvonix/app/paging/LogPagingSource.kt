/*
 * Loads device log entries page by page for the Paging library by calling ApiService.logIssueList
 * with a 1-based page index, the requested load size and the caller's filters. Any exception
 * becomes LoadResult.Error, and a refresh restarts at the page nearest the anchor position.
 */
package com.welvonix.app.paging

import android.content.Context
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.welvonix.app.entity.device.DeviceLogEntity
import com.welvonix.app.network.ApiService

class LogPagingSource(
    private val context: Context,
    private val param: Map<String, Any>
) : PagingSource<Int, DeviceLogEntity>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, DeviceLogEntity> {
        return try {
            val pageIndex = params.key ?: 1
            val pageSize = params.loadSize
            val requestParams = hashMapOf<String, Any>("idx" to pageIndex, "size" to pageSize)
            // Caller filters are added after idx and size, so a key of the same name in param
            // overrides them.
            requestParams.putAll(param)
            val response = ApiService.logIssueList(context, requestParams)
            // A short or empty response ends paging. With a loadSize of 20, a response of 20 items
            // gives nextKey pageIndex+1, and 19 items give null.
            LoadResult.Page(
                data = response,
                prevKey = if (pageIndex == 1) null else pageIndex - 1,
                nextKey = if (response.isNotEmpty() and (response.size >= pageSize)) pageIndex + 1 else null
            )
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    override fun getRefreshKey(state: PagingState<Int, DeviceLogEntity>): Int? {
        return state.anchorPosition?.let { anchorPosition ->
            state.closestPageToPosition(anchorPosition)?.prevKey?.plus(1) ?:
                state.closestPageToPosition(anchorPosition)?.nextKey?.minus(1)
        }
    }
}
