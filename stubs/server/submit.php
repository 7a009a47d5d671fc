<?php
// Replaces the EcgNow app's server (a stand-in written for this project).
// submit.php: bp, incident_Id, age, hr, pain_score, regular, central, code, userid, groupId (comma list, may be
// empty), paid, uploadedfile (file) -> stores the ECG and shares it; data: the code, user: members of those groups.
require __DIR__ . '/common.php';

$userId = id_param('userid');
$code = param('code');
if (!find_user($userId)) {
    fail('Unknown user', ['data' => '']);
}
if ($code === '') {
    fail('Code is missing', ['data' => '']);
}
$image = save_upload('uploadedfile', 'ecg');
if ($image === null) {
    fail('Unable to get image', ['data' => '']);
}
db()->beginTransaction();
query('INSERT INTO ecgs (user_id, incident_id, age, bp, hr, pain_score, regular, central, code, paid, image,
    created_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)',
    [$userId, param('incident_Id'), param('age'), param('bp'), param('hr'), param('pain_score'), param('regular'),
        param('central'), $code, param('paid') === '1' ? '1' : '0', $image, now()]);
$ecgId = (int) db()->lastInsertId();
$members = [];
foreach (id_list_param('groupId') as $groupId) {
    if (find_group($groupId)) {
        query('INSERT OR IGNORE INTO ecg_shares (ecg_id, group_id) VALUES (?, ?)', [$ecgId, $groupId]);
        foreach (group_members($groupId) as $member) {
            $members[$member['id']] = $member;
        }
    }
}
db()->commit();
ok('Detail successfully added', ['data' => $code, 'user' => array_values($members)]);
