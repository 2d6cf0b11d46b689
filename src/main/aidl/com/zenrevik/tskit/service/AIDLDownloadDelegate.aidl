package com.zenrevik.tskit.service;

// Passed with a remote download task; no callback of it is used.
interface AIDLDownloadDelegate {
}
