package com.cydenia.kvideo.service;

interface ICameraFinderService {
    void RestartService();
    void ClearData();
    String GetServiceVersion();
    int RegisterApplication(int appPid, in List<String> serialNumber);
    Map GetDevices(in List<String> serialNumber);
    void StopService();
    int GetServicePID();
}
