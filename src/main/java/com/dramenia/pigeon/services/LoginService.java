/*
 * Drives sign-in for both app builds. login or autoLogin fetches a User through UserService in a
 * Task, and loginImp then routes on the user's status. A status other than 0 opens the main tab
 * activity. Status 0 checks, by package name, whether the account is linked to the other role; if
 * it is not, the parent or teacher loader looks up records by the username as a mobile number.
 * Those results open school picking or profile completion, while progress and errors go to the
 * optional listener and observer fields.
 */
package com.dramenia.pigeon.services;

import android.content.Context;
import android.content.Intent;

import com.dramenia.pigeon.models.ApplicationException;
import com.dramenia.pigeon.models.KidRequest;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.TeacherRequest;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.utils.BaseObserver;
import com.dramenia.pigeon.utils.ServiceWorkerManager;

import java.util.List;

public class LoginService extends BaseService {

    /**
     * Set by loginImp before either record loader runs; the loaders read its username, so they
     * rely on that order.
     */
    private User user;
    /**
     * Optional; each callback checks it for null, so progress and error reporting stop when none
     * is set.
     */
    private ServiceWorkerManager.Listener listener;
    /**
     * Receives onFailed only from autoLogin and the two record loaders, never from login.
     */
    private LoginObserver observer;
    /**
     * Supplies the package name, which picks the build path and is added as a category to every
     * intent, and starts the activities.
     */
    private Context context;

    public LoginService(Context context) {
        this.context = context;

    }

    /**
     * 登陆
     *
     * @param username 用户名
     * @param password 密码
     */
    public void login(final String username, final String password) {
        // Reports onLoading at start and onLoaded before routing; a failed login goes to
        // listener.onError only, so the observer is not told.
        new Task<>(new Loader<User>() {
            @Override
            public User load() throws Exception {
                return UserService.getInstance().login(username, password);
            }

            @Override
            public void error(Exception e) {
                if (listener != null) {
                    listener.onError(e);
                }
            }

            @Override
            public void execute(User data) {
                if (listener != null) {
                    listener.onLoaded();
                }
                // loginImp runs after onLoaded, so the listener already sees loading as finished
                // when routing starts another Task.
                loginImp(data);
            }

            @Override
            public void onStart() {
                if (listener != null) {
                    listener.onLoading();
                }
            }
        }).execute();
    }

    /**
     * 自动登陆
     */
    public void autoLogin() {
        new Task<>(new Loader<User>() {
            @Override
            public User load() throws Exception {
                return UserService.getInstance().autoLogin();
            }

            // Unlike login, a failed auto login ends loading with onLoaded instead of onError for
            // the listener, and only the observer receives the exception.
            @Override
            public void error(Exception e) {
                if (listener != null) {
                    listener.onLoaded();
                }

                if (observer != null) {
                    observer.onFailed(e);
                }
            }

            @Override
            public void execute(User data) {
                if (listener != null) {
                    listener.onLoaded();
                }

                loginImp(data);
            }

            @Override
            public void onStart() {
                if (listener != null) {
                    listener.onLoading();
                }
            }
        }).execute();
    }


    public LoginService setServiceWorkerListener(ServiceWorkerManager.Listener listener) {
        this.listener = listener;
        return this;
    }

    public LoginService registerObserver(LoginObserver observer) {
        this.observer = observer;
        return this;
    }


    private void loginImp(User user) {
        this.user = user;
        // Any status other than 0 skips the role checks and record lookups and goes to the main
        // tab activity.
        if (user.getStatus() == 0) {
            // The package name tells the parent build from the teacher build; any package other
            // than "com.dramenia.pigeon.Parent" takes the teacher path.
            if (context.getPackageName().equals("com.dramenia.pigeon.Parent")) {
                // 家长端
                parentStatus();
            } else {
                // 老师端
                teacherStatus();
            }
        } else {
            startMainActivity();
        }
    }

    /**
     * 家长端：账号未关联老师时加载家长信息，否则以错误码 90000 报错
     */
    private void parentStatus() {
        // The null check comes first because comparing a null boxed id with -1 would unbox it and
        // throw; -1 and null both count as no linked teacher.
        if (user.getTeacherId() != null && user.getTeacherId() == -1) {
            new Task<>(this.parentLoader).execute();
        } else if (user.getTeacherId() == null
                && user.getTeacherId() == null) {
            new Task<>(this.parentLoader).execute();
        } else {
            // The message is empty, so the meaning lies in code 90000 on the attached Error; it
            // reaches only the listener, not the observer.
            ApplicationException exception = new ApplicationException("");

            ApplicationException.Error error = new ApplicationException.Error();
            error.setCode(90000);
            exception.setError(error);

            if (listener != null) {
                listener.onError(exception);
            }
        }
    }

    /**
     * 老师端：账号未关联家长时加载老师信息，否则以错误码 90001 报错
     */
    private void teacherStatus() {
        // Same rule as the parent side, using the parent id: -1 means unlinked, and so does a null
        // id when getParent() is also null.
        if (user.getParentId() != null && user.getParentId() == -1) {
            new Task<>(this.teacherLoader).execute();
        } else if (user.getParent() == null
                && user.getParentId() == null) {
            new Task<>(this.teacherLoader).execute();
        } else {
            // As with 90000, code 90001 goes only to the listener.
            ApplicationException exception = new ApplicationException("");

            ApplicationException.Error error = new ApplicationException.Error();
            error.setCode(90001);
            exception.setError(error);

            if (listener != null) {
                listener.onError(exception);
            }
        }
    }

    public interface LoginObserver extends BaseObserver {
        void onFailed(Exception e);
    }

    private void startPickSchoolActivity() {
        Intent intent = new Intent();
        // Implicit intent: the action plus the package-name category resolve to the matching
        // activity of the running build.
        intent.setAction("com.dramenia.pigeon.PickSchoolActivity");
        intent.addCategory(context.getPackageName());
        intent.putExtra("request", new KidRequest());
        intent.putExtra("isFromLoginActivity", true);
        intent.putExtra("createSchoolButton", false);
        // NEW_TASK is needed because context need not be an Activity, and Android rejects
        // startActivity from a non-Activity context without it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void startMainActivity() {
        Intent intent = new Intent("com.dramenia.pigeon.MainTabActivity");
        // CLEAR_TASK with NEW_TASK empties the current task first, so pressing back from the main
        // tabs does not return to the login screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(context.getPackageName());
        context.startActivity(intent);
    }

    private void startCompleteProfileActivity(Parent parent) {
        Intent intent = new Intent();
        intent.setAction("com.dramenia.pigeon.CompleteProfileActivity");
        intent.addCategory(context.getPackageName());
        // Passes the first matching record under the key parent; the teacher overload below uses
        // the key teacher on the same action.
        intent.putExtra("parent", parent);
        context.startActivity(intent);
    }

    private void startCompleteProfileActivity(Teacher teacher) {
        Intent intent = new Intent();
        intent.setAction("com.dramenia.pigeon.CompleteProfileActivity");
        intent.addCategory(context.getPackageName());
        intent.putExtra("teacher", teacher);
        context.startActivity(intent);
    }

    private void startPickSchoolActivityTeacher() {
        Intent intent = new Intent();
        intent.setAction("com.dramenia.pigeon.PickSchoolActivity");
        intent.addCategory(context.getPackageName());
        intent.putExtra("request", new TeacherRequest());
        intent.putExtra("isFromLoginActivity", true);
        // The teacher variant shows the create-school button, while startPickSchoolActivity for
        // parents hides it.
        intent.putExtra("createSchoolButton", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Kept as a field and wrapped in a new Task on each run. Its onStart is empty, so the listener
     * gets no second onLoading, yet execute still calls onLoaded again. Failures reach both the
     * listener and the observer.
     */
    private Loader<List<Teacher>> teacherLoader = new Loader<List<Teacher>>() {
        @Override
        public List<Teacher> load() throws Exception {
            // The username is searched as a mobile number; user must already be set by loginImp.
            return new TeacherService().searchByMobile(user.getUsername());
        }

        @Override
        public void error(Exception e) {
            if (listener != null) {
                listener.onError(e);
            }
            if (observer != null) {
                observer.onFailed(e);
            }
        }

        @Override
        public void execute(List<Teacher> data) {
            if (listener != null) {
                listener.onLoaded();
            }
            // As on the login screen: no teacher record for the mobile opens school picking,
            // otherwise the first record's profile is completed.
            if (data == null || data.size() == 0) {
                startPickSchoolActivityTeacher();
            } else {
                startCompleteProfileActivity(data.get(0));
            }
        }

        @Override
        public void onStart() {
        }
    };

    /**
     * Mirrors teacherLoader for the parent build, searching ParentService and opening the parent
     * variants of the two screens.
     */
    private Loader<List<Parent>> parentLoader = new Loader<List<Parent>>() {
        @Override
        public List<Parent> load() throws Exception {
            return new ParentService().searchByMobile(user.getUsername());
        }

        @Override
        public void error(Exception e) {
            if (listener != null) {
                listener.onError(e);
            }
            if (observer != null) {
                observer.onFailed(e);
            }
        }

        @Override
        public void execute(List<Parent> data) {
            if (listener != null) {
                listener.onLoaded();
            }
            // A null list and an empty list both lead to school picking; with several matches only
            // the first Parent is used.
            if (data == null || data.size() == 0) {
                startPickSchoolActivity();
            } else {
                startCompleteProfileActivity(data.get(0));
            }
        }

        @Override
        public void onStart() {
        }
    };
}
