package app.ui;

import java.util.List;

import app.log.LogHelper;

import b.c.a.a_2;

import kr.or.galtavik.ksiflms.view.ActSplash;

public class PermissionCallback implements a_2 {

    public final ActSplash splash;

    public PermissionCallback(ActSplash splash) {
        this.splash = splash;
    }

    @Override
    public void a() {
        //모든 권한을 획득한 것으로 판단
        LogHelper.debug("\ubaa8\ub4e0 \uad8c\ud55c\uc744 \ud68d\ub4dd");
        splash.networkTask = splash.new NetworkTask();
        splash.networkTask.execute();
    }

    //권한 획득하지 못했을 경우
    @Override
    public void b(List<String> list) {
        LogHelper.debug("\uad8c\ud55c \ud68d\ub4dd \uc2e4\ud328");
        splash.networkTask = splash.new NetworkTask();
        splash.networkTask.execute();
    }
}
