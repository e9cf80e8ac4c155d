/*
 * Receives the result status of a PackageInstaller session and acts on it. It launches the system
 * confirmation intent when user action is needed and returns to MainActivity on success. Any other
 * status shows a dialog that closes the activity.
 */
package com.pelralin.pokerrankingtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

public final class UpdateInstallActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // A missing status defaults to STATUS_FAILURE, so it falls into the failure dialog.
        int status = getIntent().getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
            try {
                if (confirmation == null) throw new IllegalArgumentException();
                startActivity(confirmation);
                finish();
            } catch (Exception error) {
                showResult("无法打开系统安装确认，请检查电视的安装权限。");
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            // If MainActivity already runs in this task, CLEAR_TOP closes the activities above it
            // instead of stacking another copy.
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        } else {
            showResult("更新未完成，原版本仍可使用。请允许安装未知应用并检查存储空间后重试。");
        }
    }

    private void showResult(String message) {
        new AlertDialog.Builder(this).setTitle("软件更新").setMessage(message)
                .setPositiveButton("关闭", (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish()).show();
    }
}
